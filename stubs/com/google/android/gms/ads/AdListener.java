// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (play-services-ads, not served here):
// the callbacks of a banner AdView or an InterstitialAd; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
