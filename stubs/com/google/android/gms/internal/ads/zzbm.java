package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Play services' client request message: a request with no fields set.
 */
public final class zzbm {
    private zzbm() {
    }

    public static final class zza {
        /**
         * The serialised message; one with no fields set serialises to no bytes.
         */
        public byte[] b() {
            return new byte[0];
        }

        public static final class zza_2 extends zzdrt.zzb<zza> {
            public zza_2() {
                super(new zza());
            }
        }
    }
}
