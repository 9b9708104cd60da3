package com.google.android.gms.gass.internal;

/**
 * Stand-in for Google Play services' Gass request: the client key and name sent to the Gass
 * service.
 */
public final class zzc {
    private final String clientKey;
    private final String clientName;

    public zzc(String clientKey, String clientName) {
        this.clientKey = clientKey;
        this.clientName = clientName;
    }
}
