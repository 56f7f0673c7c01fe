package app.core.util.stickers;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.core.common.stickers.AdLoader;

/** Interstitials through the shared AdLoader, reported under this Listener's names. */
public class InterstitialAdLoader {
    public interface Listener {
        void onAdClosed();

        void onAdLoadFailed(LoadAdError adError);

        void onAdLoaded(InterstitialAd interstitialAd);

        void onAdShowFailed(AdError adError);

        void onAdShown();
    }

    public void load(Activity activity, String adUnitId, Listener listener) {
        new AdLoader().loadInterstitial(activity, adUnitId, new AdLoader.InterstitialCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                listener.onAdLoaded(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                listener.onAdLoadFailed(loadAdError);
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                listener.onAdShowFailed(adError);
            }

            @Override
            public void onAdDismissed() {
                listener.onAdClosed();
            }

            @Override
            public void onAdShown() {
                listener.onAdShown();
            }
        });
    }
}
