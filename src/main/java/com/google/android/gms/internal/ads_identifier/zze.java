/*
 * Binder interface with three remote calls, two returning a boolean and one returning a string.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zze extends IInterface {
    boolean a(boolean enabled) throws RemoteException;

    boolean d() throws RemoteException;

    String z() throws RemoteException;
}
