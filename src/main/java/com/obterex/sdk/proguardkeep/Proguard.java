package com.obterex.sdk.proguardkeep;

/**
 * Marker for classes whose names and members must survive obfuscation.
 */
public interface Proguard {
}
