package com.app.common.stickers;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.core.common.stickers.AdLoader;

/** Interstitials through the shared AdLoader, reported under this Callback's names. */
public class InterstitialAdLoader {
    public interface Callback {
        void onAdLoaded(InterstitialAd ad);

        void onAdFailedToLoad(LoadAdError loadAdError);

        void onAdShown();

        void onAdDismissedFullScreenContent();

        void onAdFailedToShowFullScreenContent(AdError adError);
    }

    public void load(Activity activity, String adUnitId, Callback callback) {
        new AdLoader().loadInterstitial(activity, adUnitId, new AdLoader.InterstitialCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                callback.onAdLoaded(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                callback.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                callback.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdDismissed() {
                callback.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdShown() {
                callback.onAdShown();
            }
        });
    }
}
