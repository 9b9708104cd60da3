package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Play services' signals response message: it carries a flags value.
 */
public final class zzbs {
    private zzbs() {
    }

    public static final class zza {
        private long flags;

        public static zzb s() {
            return new zzb();
        }

        public static final class zzb extends zzdrt.zzb<zza> {
            zzb() {
                super(new zza());
            }

            public zzb j(long flags) {
                this.message.flags = flags;
                return this;
            }
        }
    }
}
