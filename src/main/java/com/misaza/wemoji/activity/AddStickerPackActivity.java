/*
 * Sends a sticker pack to an external app through an ENABLE_STICKER_PACK intent and handles the
 * answer. startWhatsAppAddPack checks AppConfig.gbEnabled and either hands off to
 * startGbWhatsAppAddPack or builds its own intent; the two differ only in intent action and
 * content provider authority. Both keep the given interstitial ad in a field and start the intent
 * with request code 200. onActivityResult matches that code, logs or reports a cancel, and on
 * success may show the stored ad and then the tutorial.
 */
package com.misaza.wemoji.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.misaza.wemoji.R;
import com.misaza.wemoji.walib.AppConfig;

import app.stickers.AppUtils;

abstract public class AddStickerPackActivity extends BaseActivity {
    private InterstitialAd interstitialAd;

    /**
     * Same flow as startWhatsAppAddPack but with the com.gbwhatsapp action and the
     * gbstickercontentprovider authority, so the receiving app reads the pack from that provider.
     */
    protected void startGbWhatsAppAddPack(String stickerPackIdentifier, String stickerPackName, InterstitialAd interstitialAd) {
        Intent intent = new Intent();
        intent.setAction("com.gbwhatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPackIdentifier);
        intent.putExtra("sticker_pack_authority", "com.misaza.wemoji.gbstickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        // Kept so onActivityResult, which runs later, can show this ad once the pack is added.
        this.interstitialAd = interstitialAd;
        try {
            // Request code 200 is the value onActivityResult checks; the result of any other
            // request is ignored.
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the action; the user sees an error toast and no
            // result ever arrives.
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    protected void startWhatsAppAddPack(String stickerPackIdentifier, String stickerPackName, InterstitialAd interstitialAd) {
        // GB WhatsApp alone on the device (AppConfig.initialize) gets the pack through its own provider.
        if (AppConfig.gbEnabled) {
            startGbWhatsAppAddPack(stickerPackIdentifier, stickerPackName, interstitialAd);
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPackIdentifier);
        // The authority tells the receiving app which content provider serves this pack's data.
        intent.putExtra("sticker_pack_authority", "com.misaza.wemoji.stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        this.interstitialAd = interstitialAd;
        try {
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * The third party sticker app returns a result which can be used to check if the request
         * succeeded or failed.
         * In case of a failure, there may be an extra string supplied from the third party to give
         * further information about the failure, which may be useful for debugging.
         */
        if (requestCode == 200) {
            // A cancel that carries data is logged only when it holds a validation_error extra; a
            // cancel with no data at all gets the prompt-to-update toast.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    final String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                        Log.e("AddStickerPackActivity", "Validation failed:" + validationError);
                    }
                } else {
                    Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // shouldShowInterstitial also resets the shared counter to zero, so the check
                // itself has a side effect even when interstitialAd is null.
                if (shouldShowInterstitial()) {
                    if (interstitialAd != null) {
                        interstitialAd.show(this);
                    }
                }

                AppUtils.showAddToWhatsappTutorial(this);
            }
        }
    }
}
