package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's InterstitialAd: with no ad service here it never loads, so it never shows.
 */
public final class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * No ad service answers the request, so nothing loads.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Always false here, unlike AdMob, where it turns true once an ad loads.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
