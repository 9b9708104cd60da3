package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Play services' event logger: starts a log event around a payload.
 */
public final class zzsr {
    public zzsv a(byte[] payload) {
        return new zzsv(payload);
    }
}
