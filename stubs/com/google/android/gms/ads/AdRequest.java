package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest: a request for an ad, built by its Builder.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
