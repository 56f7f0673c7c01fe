// Stand-in for Google Mobile Ads (play-services-ads, not served): the shared part of the stand-in's
// full-screen ads. Showing runs shown -> (reward) -> dismissed; an ad shows only once, as in the SDK.
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    protected void present(Activity activity, Runnable whileShown) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown || activity == null) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 4,
                        shown ? "The ad has already been shown." : "No activity to show the ad.", AdRequest.ERROR_DOMAIN));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        // Shown, impression, reward and dismissed all run at once inside show on the caller's
        // thread, while in the SDK dismissal waits until the user closes the ad.
        if (whileShown != null) {
            whileShown.run();
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
