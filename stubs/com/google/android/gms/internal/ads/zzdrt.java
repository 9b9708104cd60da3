package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Play services' message base: holds the builder that the message builders
 * here extend.
 */
public final class zzdrt {
    private zzdrt() {
    }

    /**
     * Builder of a plain data message; k() builds it.
     */
    public abstract static class zzb<M> {
        protected final M message;

        protected zzb(M message) {
            this.message = message;
        }

        public final M k() {
            return this.message;
        }
    }
}
