package com.google.android.gms.gass;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.gass.internal.zzd;
import com.google.android.gms.internal.ads.zzddn;

/**
 * Stand-in for Google Play services' Gass impression sender: it connects to the Gass service to
 * hand over an impression record; with no Play services on this device the connection fails and
 * the record is logged as dropped.
 */
final class zzh implements BaseGmsClient.BaseConnectionCallbacks, BaseGmsClient.BaseOnConnectionFailedListener {
    private final zzd a;
    private final zzddn b;

    zzh(Context context, Looper looper, zzddn impression) {
        this.a = new zzd(context, looper, this, this);
        this.b = impression;
    }

    final void a() {
        this.a.checkAvailabilityAndConnect();
    }

    // Not reached here, as no connection succeeds; the record would go to the service.
    @Override
    public final void onConnected(Bundle bundle) {
        this.a.disconnect();
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.a.disconnect();
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("GassClient", "Gass service unreachable (" + connectionResult + "), dropped " + this.b);
    }
}
