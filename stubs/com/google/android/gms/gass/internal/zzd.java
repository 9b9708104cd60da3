package com.google.android.gms.gass.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * Stand-in for Google Play services' Gass client. There are no Play services on this device, so
 * Play services' own BaseGmsClient reports every connection attempt as failed.
 */
public final class zzd extends BaseGmsClient<zzg> {
    public zzd(Context context, Looper looper, BaseConnectionCallbacks callbacks, BaseOnConnectionFailedListener failedListener) {
        super(context, looper, 116, callbacks, failedListener, null);
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.gass.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.gass.internal.IGassService";
    }

    /**
     * The service object only when the binder is local; there is no remote Gass service here.
     * (BaseGmsClient has a nested zzg of its own, hence the full name.)
     */
    @Override
    protected com.google.android.gms.gass.internal.zzg createServiceInterface(IBinder binder) {
        IInterface service = binder.queryLocalInterface(getServiceDescriptor());
        // Null for a remote binder, unlike Play services, which wraps it in a proxy.
        return service instanceof com.google.android.gms.gass.internal.zzg ? (com.google.android.gms.gass.internal.zzg) service : null;
    }
}
