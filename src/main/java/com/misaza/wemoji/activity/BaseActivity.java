/*
 * Common base for the app's activities: Up navigation maps to back, a toolbar helper, and a
 * process-wide counter that decides when an interstitial may show. The counter is static, so every
 * activity shares it; incrementInterstitialCount raises it and each call to shouldShowInterstitial
 * both reads it and resets it to zero. AlertDialogFragment shows a message with an optional title
 * taken from its arguments.
 */
package com.misaza.wemoji.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so the count is shared across all activities and lasts as long as the process does.
     */
    private static int interstitialShownCount = 0;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** Makes the toolbar the action bar, with the Up button. */
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // Throws if the layout's theme already supplies an action bar, because setSupportActionBar
        // fails in that case.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void incrementInterstitialCount() {
        interstitialShownCount++;
        Log.d("BASE_ACTIVITY", "Interstitial shown counter: " + interstitialShownCount);
    }

    public void resetInterstitialCount() {
        Log.d("BASE_ACTIVITY", "Reset Interstitial shown counter");
        interstitialShownCount = 0;
    }

    /**
     * True only while fewer than two counts were recorded; for example after two calls to
     * incrementInterstitialCount it returns false. The counter is reset on every call, so a false
     * answer is followed by true next time.
     */
    public boolean shouldShowInterstitial() {
        final boolean result;
        if (interstitialShownCount < 2) {
            result = true;
        } else {
            result = false;
        }

        Log.d("BASE_ACTIVITY", "Interstitial shown counter: " + interstitialShownCount + ", Should show ad: " + result);
        resetInterstitialCount();
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static final class AlertDialogFragment extends DialogFragment {
        /**
         * The title is passed as a string resource id; 0 means the dialog has no title.
         */
        public static DialogFragment newInstance(int title, String message) {
            final AlertDialogFragment frag = new AlertDialogFragment();
            final Bundle args = new Bundle();
            args.putInt("title_id", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Values come from the arguments bundle, so they survive the fragment being recreated.
            final int title = getArguments().getInt("title_id");
            final String message = getArguments().getString("message");

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK only closes the dialog; no result goes back to the activity.
                            dismiss();
                        }
                    });
            if (title != 0) {
                builder.setTitle(title);
            }
            return builder.create();
        }
    }
}
