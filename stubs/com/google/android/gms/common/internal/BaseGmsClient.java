package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' BaseGmsClient, the client of a Play service. There are no
 * Play services on this device, so every connection attempt fails and is reported to the
 * failed-listener on the client's looper; the service is never bound.
 */
public abstract class BaseGmsClient<T> {
    private final Handler handler;
    private final BaseOnConnectionFailedListener failedListener;
    private boolean connecting;
    // The bound service; it stays null here, as no connection succeeds.
    private T service;

    protected BaseGmsClient(Context context, Looper looper, BaseConnectionCallbacks callbacks, BaseOnConnectionFailedListener failedListener) {
        this.handler = new Handler(looper);
        this.failedListener = failedListener;
    }

    /**
     * Connects; the failure arrives later on the client's looper.
     */
    public void checkAvailabilityAndConnect() {
        this.connecting = true;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        });
    }

    /**
     * Disconnects; a pending connection report is dropped.
     */
    public void disconnect() {
        this.handler.removeCallbacksAndMessages(null);
        this.connecting = false;
        this.service = null;
    }

    public boolean isConnected() {
        return this.service != null;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    /**
     * The bound service; throws IllegalStateException while not connected.
     */
    public final T getService() throws DeadObjectException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        return this.service;
    }

    public interface BaseConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface BaseOnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
