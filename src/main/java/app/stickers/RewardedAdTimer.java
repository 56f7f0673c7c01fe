/*
 * Waits up to 5 seconds for an ad, polling the callback every 500 ms behind a non-cancelable
 * loading dialog. If the ad reports loaded, the timer stops and the dialog closes with no further
 * call. If time runs out, onTimeout runs and a toast is shown. startWaiting begins a wait, and
 * dismissProgress stops both the dialog and the timer.
 */
package app.stickers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.misaza.wemoji.R;

public class RewardedAdTimer<T> {
    public interface AdCallback<T> {
        boolean isAdLoaded(T ad);
        void onTimeout();
    }

    private final ProgressDialog progressDialog;
    private final CountDownTimer timer;

    public RewardedAdTimer(Context context, T ad, AdCallback<T> adCallback) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.loading_reward_ads_text));
        progressDialog.setCancelable(false);
        timer = new CountDownTimer(5000, 500) {
            @Override
            public void onTick(long millis) {
                if (adCallback.isAdLoaded(ad)) {
                    // Cancelling here keeps onFinish from running, so onTimeout is never called
                    // once the ad loads.
                    timer.cancel();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFinish() {
                progressDialog.dismiss();
                adCallback.onTimeout();
                Toast.makeText(context, context.getResources().getString(R.string.failed_load_rewarded_ad), Toast.LENGTH_SHORT).show();
            }
        };
    }

    public void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        timer.cancel();
    }

    public void startWaiting()  {
        // Clears any earlier wait first, so a repeat call restarts the full 5 seconds.
        dismissProgress();
        progressDialog.show();
        timer.start();
    }
}
