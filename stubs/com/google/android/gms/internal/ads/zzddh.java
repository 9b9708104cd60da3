package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Play services' blocked-impression reason message: a string and a reason.
 */
public final class zzddh {
    private String string;
    private zza reason;

    public static zzb n() {
        return new zzb();
    }

    @Override
    public String toString() {
        return "zzddh{string=" + this.string + ", reason=" + this.reason + "}";
    }

    public enum zza {
        BLOCKED_REASON_BACKGROUND
    }

    public static final class zzb extends zzdrt.zzb<zzddh> {
        zzb() {
            super(new zzddh());
        }

        public zzb a(String string) {
            this.message.string = string;
            return this;
        }

        public zzb a(zza reason) {
            this.message.reason = reason;
            return this;
        }
    }
}
