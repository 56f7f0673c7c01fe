// Stand-in for Google Mobile Ads (play-services-ads, not served). Only test-filled ads exist.
package com.google.android.gms.ads.nativead;

/**
 * Only headline, body and call to action exist here; the SDK's NativeAd also has icon, images,
 * advertiser, price and star rating.
 */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private boolean destroyed;

    public NativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() { return headline; }

    public String getBody() { return body; }

    public String getCallToAction() { return callToAction; }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() { return destroyed; }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
