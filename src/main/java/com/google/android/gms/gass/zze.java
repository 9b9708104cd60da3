package com.google.android.gms.gass;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.HandlerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.ads.zzbs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@VisibleForTesting
final class zze implements BaseGmsClient.BaseConnectionCallbacks, BaseGmsClient.BaseOnConnectionFailedListener {
    private final String b;
    private final String c;
    private final HandlerThread e;
    @VisibleForTesting
    private com.google.android.gms.gass.internal.zzd a;
    private final LinkedBlockingQueue<zzbs.zza> d;

    /**
     * The constructor starts its own HandlerThread and begins connecting at once, so callbacks
     * arrive on that thread, not the caller's.
     */
    public zze(Context context, String clientKey, String clientName) {
        this.b = clientKey;
        this.c = clientName;
        this.e = new HandlerThread("GassClient");
        this.e.start();
        this.a = new com.google.android.gms.gass.internal.zzd(context, this.e.getLooper(), this, this);
        this.d = new LinkedBlockingQueue<>();
        this.a.o();
    }

    private final void a() {
        BaseGmsClient client = this.a;
        // Disconnect only when connected or connecting; the null check guards use after the client
        // field is cleared.
        if (client != null && (client.c() || this.a.g())) {
            this.a.a();
        }
    }

    private final com.google.android.gms.gass.internal.zzg b() {
        try {
            // keeps the DeadObjectException catch legal
            if (false) {
                throw (DeadObjectException) null;
            }
            return this.a.C();
        } catch (IllegalStateException | DeadObjectException exception) {
            return null;
        }
    }

    @VisibleForTesting
    private static zzbs.zza c() {
        // Fallback response used whenever the service gives no real answer; every failure path
        // queues this same value.
        return (zzbs.zza) zzbs.zza.s().j(32768L).k();
    }

    public final zzbs.zza a(int n) {
        zzbs.zza response = null;
        try {
            // Waits at most 5000 ms; on timeout or interrupt the caller gets the fallback, never
            // null.
            response = this.d.poll(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
        }
        return response == null ? c() : response;
    }

    @Override
    public final void a(Bundle bundle) {
        com.google.android.gms.gass.internal.zzg service = this.b();
        // No response is queued here, so the waiting caller falls back after its timeout; the
        // client and the thread are released all the same.
        if (service == null) {
            this.a();
            this.e.quit();
            return;
        }
        try {
            zzbs.zza response = service.a(new com.google.android.gms.gass.internal.zzc(this.b, this.c)).d();
            this.d.put(response);
        } catch (Throwable throwable) {
            try {
                this.d.put(c());
            } catch (InterruptedException interruptedException) {
            } catch (Throwable fatal) {
                // On an unexpected error, disconnect and stop the thread before rethrowing so
                // neither leaks.
                this.a();
                this.e.quit();
                throw fatal;
            }
        }
        this.a();
        this.e.quit();
    }

    @Override
    public final void a(ConnectionResult connectionResult) {
        try {
            this.d.put(c());
        } catch (InterruptedException interruptedException) {
        }
        // No connection follows a failure, so the thread is not needed any more.
        this.e.quit();
    }

    @Override
    public final void b(int n) {
        try {
            this.d.put(c());
        } catch (InterruptedException interruptedException) {
        }
    }
}
