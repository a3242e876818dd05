// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (play-services-ads, not served here):
// the size of a banner AdView; an anchored adaptive banner spans the width asked for and is 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
