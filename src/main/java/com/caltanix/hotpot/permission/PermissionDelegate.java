/*
 * Receives the single combined granted-or-denied outcome of a permission check.
 */
package com.caltanix.hotpot.permission;

public interface PermissionDelegate {
    void onPermissionResult(boolean granted);
}
