package com.google.android.gms.gass.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzbs;

/**
 * Stand-in for Google Play services' Gass service interface: answers a request with a response.
 */
public interface zzg extends IInterface {
    zza a(zzc request) throws RemoteException;

    /**
     * The service's response, holding the signals message.
     */
    final class zza {
        private final zzbs.zza response;

        public zza(zzbs.zza response) {
            this.response = response;
        }

        public zzbs.zza d() {
            return this.response;
        }
    }
}
