/*
 * Shows one font pack from the assets as a list and gates it behind a timed unlock earned through
 * a rewarded ad. onCreateView reads the pack name from the arguments, wires the views, builds the
 * ad-polling timer and sets up click handling. onResume then reads the stored unlock record and
 * fills the list; a "lock" entry in the pack folder shows the lock overlay unless an unlock is
 * active. unlockPack records the unlock in the UnlockedFontStore kept by PreferenceStore under
 * "unlockedFontPacks" and starts a countdown that re-locks the pack when it ends.
 */
package app.sticker.ui;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.gson.Gson;
import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.AddTextActivity;

import app.ui.adapter.FontListAdapter;
import app.sticker.model.UnlockedFontPack;
import app.sticker.model.UnlockedFontStore;
import app.stickers.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FontPackFragment extends Fragment {

    /**
     * Implemented by the host: it receives the chosen font path, hears when no ad appeared before
     * the timeout, and is polled to show a rewarded ad, returning true once one is shown.
     */
    public interface FontPackListener {
        void onFontSelected(String fontPath);
        void onAdFailed();
        boolean tryShowRewardedAd(RewardCallback callback);
    }

    /**
     * Handed to tryShowRewardedAd; the one built in adTimer answers a reward by calling
     * unlockPack.
     */
    public interface RewardCallback {
        void onRewarded(RewardItem item);
    }

    /**
     * Returns "pack/file" paths for each entry in fonts/<packName>. A missing activity or pack
     * name, an IOException or a null listing gives an empty list. For example, pack "serif"
     * holding a.ttf and lock yields ["serif/a.ttf"] and calls showLock.
     */
    private ArrayList<String> loadFontPaths() {
        ArrayList<String> fontPaths = new ArrayList<>();

        if (getActivity() == null || packName == null) {
            return fontPaths;
        }

        AssetManager am = getActivity().getApplicationContext().getAssets();
        String[] fonts;

        try {
            fonts = am.list("fonts/" + packName);
        } catch (IOException e) {
            fonts = new String[0];
        }

        if (fonts == null) {
            fonts = new String[0];
        }

        for (String font : fonts) {
            // The "lock" marker is not a font; it is left out of the list and asks for the
            // overlay, which showLock skips while isUnlocked is true.
            if (font.equals("lock")) {
                showLock();
            } else {
                fontPaths.add(packName + "/" + font);
            }
        }
        return fontPaths;
    }

    /**
     * Runs on every onResume, so the asset folder is listed again each time.
     */
    private void setupAdapter() {
        FontListAdapter adapter = new FontListAdapter(getActivity(), R.layout.list_view_font_item, loadFontPaths());
        listView.setAdapter(adapter);

        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Finds the first stored record named packName. An active record sets isUnlocked and starts a
     * display countdown from its remaining time. An expired record is removed, and the store is
     * written back.
     */
    private void checkUnlockStatus() {
        unlockedPacks = (UnlockedFontStore) PreferenceStore.getObject(
                getActivity(),
                "unlockedFontPacks",
                UnlockedFontStore.class);

        if (unlockedPacks != null && unlockedPacks.getPacks() != null) {
            Log.d(logTag, "onCreateView: " + packName + " --- " + (new Gson()).toJson(unlockedPacks));
            for (UnlockedFontPack fontPack : unlockedPacks.getPacks()) {
                if (fontPack.getName().equals(packName)) {
                    Log.d(logTag, "onFontPackAvailable: " + packName + " --- duration: " + fontPack.getUnlockedDuration() + ", time unlocked:" + fontPack.getUnlockedTime());
                    if (fontPack.isUnlocked()) {
                        isUnlocked = true;
                        // The label is shown at once but gets its text only on the first tick.
                        countDownText.setVisibility(View.VISIBLE);

                        // Cancelling the old timer keeps two timers from writing to the same
                        // label, for example after repeated resumes.
                        if (expiryTimer != null) {
                            expiryTimer.cancel();
                        }

                        expiryTimer = new CountDownTimer(fontPack.getRemainingTime(), 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                // Splits the remainder into h/m/s. For example, 3,725,000 ms gives
                                // 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds.
                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1);
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1);
                                countDownText.setText(String.format(getResources().getString(R.string.expired_count_down_text), hours, minutes, seconds));
                            }

                            @Override
                            public void onFinish() {
                                // The flag must be cleared first, because showLock returns early
                                // while it is true.
                                isUnlocked = false;
                                showLock();
                            }
                        }.start();
                    } else {
                        // Drops the expired record so later checks no longer find it.
                        unlockedPacks.removePack(packName);
                        PreferenceStore.putObject(
                                getActivity(),
                                "unlockedFontPacks",
                                unlockedPacks);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The pack name travels in the arguments Bundle, which the framework keeps when it re-creates
     * the fragment.
     */
    public static FontPackFragment newInstance(String packName) {
        FontPackFragment f = new FontPackFragment();
        Bundle args = new Bundle();
        args.putString("fontPackName", packName);
        f.setArguments(args);
        return f;
    }

    private void showLock() {
        // This guard stops a lock marker met in loadFontPaths from hiding a pack that is currently
        // unlocked.
        if (isUnlocked) {
            return;
        }
        lockLayout.setVisibility(View.VISIBLE);
        countDownText.setVisibility(View.GONE);
        // A locked pack takes no font clicks
        listView.setOnItemClickListener(null);
    }

    /**
     * Restarts adTimer from the full 5 s. The progress dialog cannot be cancelled, so it stays up
     * until an ad shows or the timer finishes.
     */
    private void onUnlockClicked(View v) {
        if (adTimer != null) {
            adTimer.cancel();
        }
        progressDialog.show();
        adTimer.start();
    }

    /**
     * Reads the path from the list's adapter at the tapped position; with no listener set, the tap
     * does nothing.
     */
    private void onFontItemClicked(AdapterView parent, View view, int position, long id) {
        String fontPath = (String) listView.getItemAtPosition(position);
        if (listener != null) {
            listener.onFontSelected(fontPath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_font_pack, container, false);
        Bundle args = getArguments();
        // Without arguments or a pack name, the bare layout is returned before any view, timer or
        // listener is wired.
        if (args == null) {
            return view;
        }

        packName = args.getString("fontPackName", null);
        if (packName == null) {
            return view;
        }

        activity = (AddTextActivity) getActivity();
        listView = view.findViewById(R.id.listViewFont);
        progressBar = view.findViewById(R.id.pbFontPack);
        lockLayout = view.findViewById(R.id.layoutLockFontPack);
        countDownText = view.findViewById(R.id.tvCountDownFontPackExpired);
        TextView descriptionForUnlock = view.findViewById(R.id.tvDescriptionForUnlockFontPack);
        Button buttonUnlock = view.findViewById(R.id.buttonUnlockFontPack);

        lockLayout.setVisibility(View.GONE);
        countDownText.setVisibility(View.GONE);

        // The activity's unlockDuration is taken as whole hours; it picks the plural form and also
        // fills it in. The product is computed in int, so it is exact up to 596 hours; for
        // example, 24 gives 86,400,000 ms.
        int hours = (int) activity.unlockDuration;
        descriptionForUnlock.setText(getResources().getQuantityString(R.plurals.description_for_unlock_font_pack, hours, hours));
        unlockDurationMillis = hours * 3600000;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading_reward_ads_text));
        progressDialog.setCancelable(false);

        // Polls for an ad every 500 ms for up to 5 s, which is about ten attempts.
        adTimer = new CountDownTimer(adTimeoutMillis, adTickMillis) {

            private void onRewarded(RewardItem item) {
                unlockPack();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Cancelling after a successful show stops further polling and keeps onFinish from
                // reporting a failure.
                if (listener != null && listener.tryShowRewardedAd(this::onRewarded)) {
                    adTimer.cancel();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFinish() {
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onAdFailed();
                }
                Toast.makeText(getContext(), getResources().getString(R.string.failed_load_rewarded_ad), Toast.LENGTH_SHORT).show();
            }
        };

        buttonUnlock.setOnClickListener(this::onUnlockClicked);

        // Kept in a field so unlockPack can re-attach it after showLock cleared the list's click
        // listener.
        itemClickListener = this::onFontItemClicked;

        listView.setOnItemClickListener(itemClickListener);

        return view;
    }

    /**
     * Stops both timers and closes the dialog so nothing touches the views after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        if (adTimer != null) {
            adTimer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The countdown is stopped here and rebuilt in onResume from the stored remaining time, so it
     * follows the wall clock across pauses. A pending ad wait is dropped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        if (adTimer != null) {
            adTimer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * checkUnlockStatus must run before setupAdapter so isUnlocked is already set when
     * loadFontPaths meets the lock marker.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkUnlockStatus();
        setupAdapter();
    }

    /**
     * Without a listener, font taps are ignored and each ad poll runs on to the failure toast.
     */
    public void setListener(FontPackListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the store if checkUnlockStatus did not, or starts an empty one. It adds a record
     * starting now and lasting unlockDurationMillis, saves it, then starts the countdown, hides
     * the overlay and re-enables font taps.
     */
    public void unlockPack() {
        if (unlockedPacks == null) {
            unlockedPacks = (UnlockedFontStore) PreferenceStore.getObject(
                    getActivity(),
                    "unlockedFontPacks",
                    UnlockedFontStore.class);

            if (unlockedPacks == null) {
                unlockedPacks = new UnlockedFontStore();
            }
        }

        UnlockedFontPack unlockedPack = new UnlockedFontPack(packName, System.currentTimeMillis(), unlockDurationMillis);
        unlockedPacks.addPack(unlockedPack);
        PreferenceStore.putObject(
                getActivity(),
                "unlockedFontPacks",
                unlockedPacks);

        Log.d(logTag, "unlockPack: " + packName + " --- " + (new Gson()).toJson(unlockedPacks));
        // The store is also saved under the pack's own name
        PreferenceStore.putObject(getActivity(), packName, unlockedPacks);

        isUnlocked = true;
        countDownText.setVisibility(View.VISIBLE);

        if (expiryTimer != null) {
            expiryTimer.cancel();
        }

        // Counts down from the new record's remaining time; when it ends, the pack re-locks
        // through showLock.
        expiryTimer = new CountDownTimer(unlockedPack.getRemainingTime(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1);
                countDownText.setText(String.format(Locale.getDefault(),
                        getResources().getString(R.string.expired_count_down_text), hours, minutes, seconds));
            }

            @Override
            public void onFinish() {
                isUnlocked = false;
                showLock();
            }
        }.start();

        lockLayout.setVisibility(View.GONE);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The ad wait lasts adTimeoutMillis, and a poll runs every adTickMillis.
     */
    private final long adTimeoutMillis = 5000;
    private final long adTickMillis = 500;

    private final String logTag = "FontPackFragment";

    private FontPackListener listener;
    private String packName;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * True while a stored unlock is active; showLock and the countdown's onFinish depend on it.
     */
    private boolean isUnlocked;
    private View lockLayout;
    private TextView countDownText;
    private long unlockDurationMillis;
    /**
     * Cached store of unlock records, filled by checkUnlockStatus or lazily by unlockPack.
     */
    private UnlockedFontStore unlockedPacks;
    /**
     * Display countdown for the active unlock; only one runs at a time.
     */
    private CountDownTimer expiryTimer;
    private CountDownTimer adTimer;
    /**
     * Read only for unlockDuration in onCreateView.
     */
    private AddTextActivity activity;
    private ProgressDialog progressDialog;
    private AdapterView.OnItemClickListener itemClickListener;
}
