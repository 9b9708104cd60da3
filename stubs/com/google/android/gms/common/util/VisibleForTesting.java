package com.google.android.gms.common.util;

/**
 * Stand-in for Google Play services' VisibleForTesting marker annotation; it has no effect.
 */
public @interface VisibleForTesting {
}
