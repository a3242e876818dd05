// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (play-services-ads, not served here):
// the request an AdView, InterstitialAd or RewardedVideoAd loads, made by AdRequest.Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
