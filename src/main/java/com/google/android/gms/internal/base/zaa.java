package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {
    private final IBinder b;
    private final String c;

    protected zaa(IBinder iBinder, String str) {
        this.b = iBinder;
        this.c = str;
    }

    /**
     * Synchronous call that returns the reply, which the caller must recycle; the request is
     * always recycled.
     */
    protected final Parcel a(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.b.transact(i, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            // The reply is released only on failure, since on success it goes to the caller.
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.b;
    }

    /**
     * Like a() but with no result, so both parcels are always recycled.
     */
    protected final void b(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.b.transact(i, parcel, obtain, 0);
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    protected final void c(int i, Parcel parcel) {
        try {
            try {
                // Sends code i one-way (flag 1) with no reply.
                this.b.transact(i, parcel, null, 1);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as RemoteException without declaring them.
            throw rethrow$(thrown);
        }
    }

    /**
     * Every request starts with the interface token, which the remote side checks before reading
     * arguments.
     */
    protected final Parcel e() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.c);
        return obtain;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
