package com.google.android.gms.gass.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * Stand-in for Google Play services' Gass client; like every client here it cannot connect.
 */
public final class zzd extends BaseGmsClient<zzg> {
    public zzd(Context context, Looper looper, BaseConnectionCallbacks callbacks, BaseOnConnectionFailedListener failedListener) {
        super(context, looper, callbacks, failedListener);
    }
}
