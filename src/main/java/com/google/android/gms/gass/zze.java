/*
 * Fetches one response from a bound service on a dedicated handler thread and hands it to a caller
 * waiting for it. The constructor starts the thread, builds the client on that thread's looper
 * with this object as both connection callback and failure listener, and then starts connecting.
 * The callbacks feed the shared queue with the service's response or a fallback, and a() takes one
 * entry from it, waiting at most five seconds.
 */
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
    private final String clientKey;
    private final String clientName;
    private final HandlerThread handlerThread;
    @VisibleForTesting
    private com.google.android.gms.gass.internal.zzd client;
    /**
     * Unbounded queue, so put() from the callbacks does not block; it carries responses from the
     * handler thread to the thread calling a().
     */
    private final LinkedBlockingQueue<zzbs.zza> responses;

    public zze(Context context, String clientKey, String clientName) {
        this.clientKey = clientKey;
        this.clientName = clientName;
        this.handlerThread = new HandlerThread("GassClient");
        this.handlerThread.start();
        this.client = new com.google.android.gms.gass.internal.zzd(context, this.handlerThread.getLooper(), this, this);
        this.responses = new LinkedBlockingQueue<>();
        // Connecting comes last, so the queue and the client both exist before any callback can
        // fire on the handler thread.
        this.client.checkAvailabilityAndConnect();
    }

    private final void disconnectClient() {
        if (this.client != null && (this.client.isConnected() || this.client.isConnecting())) {
            this.client.disconnect();
        }
    }

    /**
     * Maps IllegalStateException and DeadObjectException to null, which onConnected treats as
     * having no service.
     */
    private final com.google.android.gms.gass.internal.zzg getService() {
        try {
            return this.client.getService();
        } catch (IllegalStateException | DeadObjectException exception) {
            return null;
        }
    }

    @VisibleForTesting
    private static zzbs.zza fallbackResponse() {
        return (zzbs.zza) zzbs.zza.s().j(32768L).k();
    }

    public final zzbs.zza a(int n) {
        zzbs.zza response = null;
        try {
            // Waits up to 5000 ms; an interrupt leaves response null, so the caller still gets the
            // fallback rather than an exception.
            response = this.responses.poll(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
        }
        return response == null ? fallbackResponse() : response;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        com.google.android.gms.gass.internal.zzg service = this.getService();
        // No response is queued here, so the waiting caller falls back after its timeout; the
        // client and the thread are released all the same.
        if (service == null) {
            this.disconnectClient();
            this.handlerThread.quit();
            return;
        }
        try {
            // Any failure of the remote call or of queueing its answer, checked or not, is turned
            // into a queued fallback below.
            zzbs.zza response = service.a(new com.google.android.gms.gass.internal.zzc(this.clientKey, this.clientName)).d();
            this.responses.put(response);
        } catch (Throwable throwable) {
            try {
                this.responses.put(fallbackResponse());
            } catch (InterruptedException interruptedException) {
            } catch (Throwable fatal) {
                // Any other error while queueing the fallback still releases the client and the
                // thread before it propagates.
                this.disconnectClient();
                this.handlerThread.quit();
                throw fatal;
            }
        }
        this.disconnectClient();
        this.handlerThread.quit();
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            this.responses.put(fallbackResponse());
        } catch (InterruptedException interruptedException) {
        }
        // No connection follows a failure, so the thread is not needed any more.
        this.handlerThread.quit();
    }

    @Override
    public final void onConnectionSuspended(int n) {
        try {
            // A suspended connection still unblocks the waiting caller with the fallback; the
            // thread is left running.
            this.responses.put(fallbackResponse());
        } catch (InterruptedException interruptedException) {
        }
    }
}
