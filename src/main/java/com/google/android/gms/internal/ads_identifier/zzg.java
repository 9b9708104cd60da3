/*
 * Binder proxy for zze: each method takes a request carrying the interface token from e(), sends
 * it through a() with its own transaction code, reads the result from the reply and recycles the
 * reply, while a() recycles the request.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg extends com.google.android.gms.internal.base.zaa implements zze {
    zzg(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean a(boolean enabled) throws RemoteException {
        Parcel request = e();
        zzc.a(request, true);
        Parcel reply = a(2, request);
        boolean result = zzc.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean d() throws RemoteException {
        Parcel reply = a(6, e());
        boolean result = zzc.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String z() throws RemoteException {
        Parcel reply = a(1, e());
        // The string is read before recycle, since a recycled Parcel must not be read.
        String id = reply.readString();
        reply.recycle();
        return id;
    }
}
