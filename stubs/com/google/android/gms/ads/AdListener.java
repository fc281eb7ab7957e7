// Stand-in for the Google Mobile Ads AdListener: the events an InterstitialAd reports.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
