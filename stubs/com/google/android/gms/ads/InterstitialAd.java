// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (play-services-ads, not served here):
// a full-screen ad. There is no ad to show: loading reports onAdFailedToLoad (no fill) to the AdListener on the
// main thread, unless a test has called testGiveAd(true); then loading reports onAdLoaded, and show() opens the
// ad, which closes at once (onAdOpened, then onAdClosed).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private static final int ERROR_CODE_NO_FILL = 3;
    private static boolean testAdGiven = false;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    /** Test-only: gives (true) or takes away (false) the ad that later loads get. Static: reset it after each test. */
    public static void testGiveAd(boolean given) {
        testAdGiven = given;
    }

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        final boolean given = testAdGiven;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = given;
                if (adListener == null) {
                    return;
                }
                if (given) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
