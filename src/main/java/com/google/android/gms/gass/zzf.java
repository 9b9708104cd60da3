/*
 * Builds a zzddn record of type BLOCKED_IMPRESSION for this app's package, with a zzddh reason
 * holding the given string and BLOCKED_REASON_BACKGROUND, and hands it to a new zzh with the
 * stored context and looper before calling a().
 */
package com.google.android.gms.gass;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.ads.zzddh;
import com.google.android.gms.internal.ads.zzddn;

@ShowFirstParty
public final class zzf {
    private final Context context;
    private final Looper looper;

    public zzf(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
    }

    public final void a(String string) {
        zzddn impression = zzddn.n().a(this.context.getPackageName()).a(zzddn.zza.BLOCKED_IMPRESSION).a(zzddh.n().a(string).a(zzddh.zza.BLOCKED_REASON_BACKGROUND)).k();
        new zzh(this.context, this.looper, impression).a();
    }
}
