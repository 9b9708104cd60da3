package com.google.android.gms.gass;

import com.google.android.gms.internal.ads.zzbm;
import com.google.android.gms.internal.ads.zzdrt;
import com.google.android.gms.internal.ads.zzsr;
import com.google.android.gms.internal.ads.zzsv;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Continuation that, once the client task completes, records the attempt number on the event built
 * from the request and reports whether that happened.
 */
final class zza implements Continuation {
    private final zzbm.zza.zza_2 a;
    private final int b;

    zza(zzbm.zza.zza_2 clientRequest, int attempt) {
        this.a = clientRequest;
        this.b = attempt;
    }

    @Override
    public final Object a(Task task) {
        zzdrt.zzb clientRequest = this.a;
        int attempt = this.b;
        boolean success;
        // A failed task yields false and nothing is logged; task.b() is read only after success.
        if (task.e()) {
            zzsv event = ((zzsr) task.b()).a(((zzbm.zza) clientRequest.k()).b());
            event.b(attempt);
            event.a();
            success = true;
        } else {
            success = false;
        }
        return success;
    }
}
