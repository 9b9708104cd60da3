/*
 * Continuation whose result tells whether the task succeeded; on success the task's result builds
 * an object from the client request, which receives the attempt number through b() before a() is
 * called on it.
 */
package com.google.android.gms.gass;

import com.google.android.gms.internal.ads.zzbm;
import com.google.android.gms.internal.ads.zzsr;
import com.google.android.gms.internal.ads.zzsv;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class zza implements Continuation {
    private final zzbm.zza.zza_2 clientRequest;
    private final int attempt;

    zza(zzbm.zza.zza_2 clientRequest, int attempt) {
        this.clientRequest = clientRequest;
        this.attempt = attempt;
    }

    @Override
    public final Object then(Task task) {
        boolean success;
        // A failed task yields false and nothing is logged; the result is read only after success.
        if (task.isSuccessful()) {
            zzsv event = ((zzsr) task.getResult()).a(this.clientRequest.k().b());
            // The attempt count given at construction is passed on before a() runs.
            event.b(this.attempt);
            event.a();
            success = true;
        } else {
            success = false;
        }
        return success;
    }
}
