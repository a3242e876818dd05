// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardItem (play-services-ads, not served
// here): the reward a watched rewarded video grants; the code reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
