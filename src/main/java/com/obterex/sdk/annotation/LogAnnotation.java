/*
 * Declares a marker annotation with no members and no retention policy, so it defaults to class
 * retention and is not readable through reflection at runtime.
 */
package com.obterex.sdk.annotation;

public @interface LogAnnotation {
}
