// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd (play-services-ads, not
// served here; the real one is an interface, got from MobileAds.getRewardedVideoAdInstance). There is no ad to
// show: loading reports onRewardedVideoAdFailedToLoad (no fill) on the main thread, unless a test has called
// testGiveAd(true, watched); then loading reports onRewardedVideoAdLoaded, and show() plays it: opened, started,
// and only when the test said it was watched, completed and onRewarded; then closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private static final int ERROR_CODE_NO_FILL = 3;
    private static boolean testAdGiven = false;
    private static boolean testAdWatched = false;

    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    /**
     * Test-only: gives (given true) or takes away (false) the ad that later loads get; watched says whether the
     * user watches it to the end, which alone grants the reward. Static: reset it after each test.
     */
    public static void testGiveAd(boolean given, boolean watched) {
        testAdGiven = given;
        testAdWatched = watched;
    }

    /** Made by MobileAds.getRewardedVideoAdInstance. */
    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        final boolean given = testAdGiven;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = given;
                if (listener == null) {
                    return;
                }
                if (given) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener == null) {
            return;
        }
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        if (testAdWatched) {
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem() {
            });
        }
        listener.onRewardedVideoAdClosed();
    }

    /** No video plays here, so there is nothing to pause. */
    public void pause(Context context) {
    }

    /** No video plays here, so there is nothing to resume. */
    public void resume(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
