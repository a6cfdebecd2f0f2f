/*
 * Stand-in for the Google Mobile Ads interstitial: no ad network is reached here.
 * loadAd makes the ad loaded; show() displays nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Immediate here; the library loads asynchronously, reporting loaded later.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
    }
}
