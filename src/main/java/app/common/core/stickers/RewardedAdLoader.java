package app.common.core.stickers;

import android.app.Activity;

import app.core.common.stickers.AdLoader;

/** Rewarded ads through the shared AdLoader; Callback is its RewardedCallback. */
public class RewardedAdLoader {
    public interface Callback extends AdLoader.RewardedCallback {
    }

    public void load(Activity activity, String adUnitId, Callback callback) {
        new AdLoader().loadRewarded(activity, adUnitId, callback);
    }
}
