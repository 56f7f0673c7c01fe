// Stand-in for Google Mobile Ads (play-services-ads, not served): com.google.android.gms.ads.MobileAds.
// No network here: no request is ever filled unless a test sets testAdsFill (a stand-in-only switch).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    /** Stand-in only, set by tests: when true, interstitial / rewarded / native loads deliver an ad. */
    public static volatile boolean testAdsFill = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {
            @Override
            public Map<String, AdapterStatus> getAdapterStatusMap() {
                // Empty here, unlike the SDK, whose map lists each mediation adapter's status.
                return Collections.emptyMap();
            }
        };
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }

    /** Posts the outcome of a load on the main thread, as the SDK does: the ad, or a no-fill error. */
    /* Stand-in internal, used by the stand-in's ad classes. */
    public static void deliverLoad(Runnable onFill, java.util.function.Consumer<LoadAdError> onFail) {
        final boolean fill = testAdsFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                onFill.run();
            } else {
                onFail.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdRequest.ERROR_DOMAIN));
            }
        });
    }
}
