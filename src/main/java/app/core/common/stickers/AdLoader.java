/*
 * Wraps the Mobile Ads SDK so a screen can request an ad with an activity, an ad unit id and a
 * callback, then hear back asynchronously. Interstitial and rewarded loads share one path. On
 * success, forward() builds a FullScreenContentCallback from three of the caller's methods and
 * attaches it before the ad reaches the caller; on failure, the error is logged and passed on.
 * Native loads report only success, after which populateNativeAd must be given an ad view whose
 * layout holds the headline, body and call-to-action views.
 */
package app.core.common.stickers;

import android.app.Activity;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.misaza.wemoji.R;

/**
 * Loads native, interstitial and rewarded ads and reports the outcome to the caller's callback. Each
 * loaded full-screen ad gets a FullScreenContentCallback that forwards shown / dismissed / show-failed.
 */
public class AdLoader {
    private static final String TAG = "AD_LOADER";

    public interface NativeAdCallback {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public interface InterstitialCallback {
        void onAdLoaded(InterstitialAd interstitialAd);

        void onAdFailedToLoad(LoadAdError loadAdError);

        void onAdFailedToShow(AdError adError);

        void onAdDismissed();

        void onAdShown();
    }

    /**
     * Carries the same events as InterstitialCallback; no reward event passes through this
     * interface.
     */
    public interface RewardedCallback {
        void onAdLoaded(RewardedAd rewardedAd);

        void onAdFailedToLoad(LoadAdError loadAdError);

        void onAdFailedToShow(AdError adError);

        void onAdDismissed();

        void onAdShown();
    }

    /** A failed load is only logged; the callback hears of loaded ads. */
    public void loadNativeAd(Activity activity, String adUnitId, NativeAdCallback callback) {
        // The SDK builder is named with its full package because this class is also called
        // AdLoader.
        new com.google.android.gms.ads.AdLoader.Builder(activity, adUnitId)
                .forNativeAd(callback::onNativeAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "Native ad failed to load: " + loadAdError);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // The ad view's layout must hold ad_headline and ad_body as TextViews and
        // ad_call_to_action as a Button; a missing id gives null and a crash on setText.
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        Button callToAction = adView.findViewById(R.id.ad_call_to_action);
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        // Registering the asset views tells the ad view which view shows which asset; setNativeAd
        // comes last, after all of them are registered.
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setNativeAd(nativeAd);
    }

    public void loadInterstitial(Activity activity, String adUnitId, InterstitialCallback callback) {
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The forwarding callback is attached before the caller gets the ad, so show
                // events reach the caller even when it shows the ad at once.
                interstitialAd.setFullScreenContentCallback(
                        forward(callback::onAdShown, callback::onAdDismissed, callback::onAdFailedToShow));
                callback.onAdLoaded(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(TAG, "Interstitial failed to load: " + loadAdError);
                // The error is both logged and passed on, so the caller can retry or carry on
                // without an ad.
                callback.onAdFailedToLoad(loadAdError);
            }
        });
    }

    public void loadRewarded(Activity activity, String adUnitId, RewardedCallback callback) {
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                rewardedAd.setFullScreenContentCallback(
                        forward(callback::onAdShown, callback::onAdDismissed, callback::onAdFailedToShow));
                callback.onAdLoaded(rewardedAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(TAG, "Rewarded ad failed to load: " + loadAdError);
                callback.onAdFailedToLoad(loadAdError);
            }
        });
    }

    /**
     * Runnable takes no argument, so this one-method type is needed to carry the AdError of a
     * failed show.
     */
    private interface ShowFailed {
        void onFailed(AdError adError);
    }

    /**
     * Adapts three plain callbacks to the SDK callback, shared by both full-screen ad types; it is
     * static because it uses no instance state.
     */
    private static FullScreenContentCallback forward(Runnable shown, Runnable dismissed, ShowFailed showFailed) {
        return new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                shown.run();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                dismissed.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                showFailed.onFailed(adError);
            }
        };
    }
}
