package com.google.android.gms.internal.ads;

import android.util.Log;

/**
 * Stand-in for Google Play services' log event: an event code and a payload, written to the
 * Android log when logged, as there is no logging service here.
 */
public final class zzsv {
    private final byte[] payload;
    private int eventCode;

    zzsv(byte[] payload) {
        this.payload = payload;
    }

    public zzsv b(int eventCode) {
        this.eventCode = eventCode;
        return this;
    }

    public void a() {
        Log.i("zzsr", "event " + this.eventCode + ", " + this.payload.length + " bytes");
    }
}
