// Stand-in for Google Mobile Ads (play-services-ads, not served). A shown (test-filled) ad grants its
// reward once, between "shown" and "dismissed".
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        MobileAds.deliverLoad(() -> callback.onAdLoaded(new RewardedAd(adUnitId)), callback::onAdFailedToLoad);
    }

    public RewardItem getRewardItem() {
        // Always amount 1 of type reward here, while the SDK's reward item comes from the ad
        // unit's reward settings.
        return new RewardItem() {
            @Override
            public int getAmount() { return 1; }

            @Override
            public String getType() { return "reward"; }
        };
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, () -> {
            if (listener != null) {
                listener.onUserEarnedReward(getRewardItem());
            }
        });
    }
}
