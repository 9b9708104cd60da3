package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' ShowFirstParty marker annotation; it has no effect.
 */
public @interface ShowFirstParty {
}
