package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Play services' impression record message: package, type and reason.
 */
public final class zzddn {
    private String packageName;
    private zza type;
    private zzddh reason;

    public static zzb n() {
        return new zzb();
    }

    @Override
    public String toString() {
        return "zzddn{packageName=" + this.packageName + ", type=" + this.type + ", reason=" + this.reason + "}";
    }

    public enum zza {
        BLOCKED_IMPRESSION
    }

    public static final class zzb extends zzdrt.zzb<zzddn> {
        zzb() {
            super(new zzddn());
        }

        public zzb a(String packageName) {
            this.message.packageName = packageName;
            return this;
        }

        public zzb a(zza type) {
            this.message.type = type;
            return this;
        }

        public zzb a(zzddh.zzb reason) {
            this.message.reason = reason.k();
            return this;
        }
    }
}
