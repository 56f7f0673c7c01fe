/*
 * Shows one emoji sticker pack from the assets as a four-column grid, gated behind a timed unlock
 * earned through a rewarded ad. onCreateView reads the pack name from the arguments and wires the
 * grid, the lock views, the ad-polling timer and the unlock button. onResume checks the stored
 * UnlockedEmojiStore under "unlockedEmojiStickerPacks" and, only on the first resume, lists the
 * stickers; a "lock" entry marks the pack as locked. Taps come back through onStickerClicked and
 * reach the listener only when the pack has no lock marker or is unlocked.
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.gson.Gson;
import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.PasteFaceNewActivity;

import app.ui.adapter.GridSpacingDecoration;
import app.ui.adapter.StickerGridAdapter;
import app.sticker.model.UnlockedEmojiPack;
import app.sticker.model.UnlockedEmojiStore;
import app.stickers.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StickerPackFragment extends Fragment implements StickerGridAdapter.StickerClickListener {

    /**
     * Implemented by the host: it receives the pack and path of a tapped sticker, hears when no ad
     * appeared in time, and is polled to show a rewarded ad, returning true once one is shown.
     */
    public interface StickerPackListener {
        void onStickerSelected(String stickerPack, String stickerPath);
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
     * Returns "pack/file" paths for each entry in stickers/<packName>, with an empty list when
     * there is no activity or pack name, or when listing fails or returns null. For example, pack
     * "cats" holding a.png and lock yields ["cats/a.png"] and sets isLocked.
     */
    private ArrayList<String> loadStickerPaths() {
        ArrayList<String> stickerPaths = new ArrayList<>();

        if (getActivity() == null || packName == null) {
            return stickerPaths;
        }

        AssetManager am = getActivity().getApplicationContext().getAssets();
        String[] stickers;

        try {
            stickers = am.list("stickers/" + packName);
        } catch (IOException e) {
            stickers = new String[0];
        }

        if (stickers == null) {
            stickers = new String[0];
        }

        for (String sticker : stickers) {
            if (sticker.equals("lock")) {
                // isLocked records the marker for onStickerClicked; showLock only changes the
                // views and is skipped while unlocked.
                isLocked = true;
                showLock();
            } else {
                stickerPaths.add(packName + "/" + sticker);
            }
        }
        return stickerPaths;
    }

    /**
     * stickerPaths becomes non-null here, which stops onResume from rebuilding the grid later. The
     * adapter gets this fragment as its click listener.
     */
    private void setupAdapter() {
        stickerPaths = loadStickerPaths();
        adapter = new StickerGridAdapter(getActivity(), R.drawable.sticker_error, packName, stickerPaths, this);
        recyclerView.setAdapter(adapter);

        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Finds the first stored record named packName. An active record sets isUnlocked and starts a
     * display countdown from its remaining time. An expired record is removed, and the store is
     * written back.
     */
    private void checkUnlockStatus() {
        unlockedPacks = (UnlockedEmojiStore) PreferenceStore.getObject(
                getActivity(),
                "unlockedEmojiStickerPacks",
                UnlockedEmojiStore.class);

        if (unlockedPacks != null && unlockedPacks.getPacks() != null) {
            Log.d(logTag, "onCreateView: " + packName + " --- " + (new Gson()).toJson(unlockedPacks));
            for (UnlockedEmojiPack emojiPack : unlockedPacks.getPacks()) {
                if (emojiPack.getName().equals(packName)) {
                    Log.d(logTag, "onStickerPackAvailable: " + packName + " --- duration: " + emojiPack.getUnlockedDuration() + ", time unlocked:" + emojiPack.getUnlockedTime());
                    if (emojiPack.isUnlocked()) {
                        isUnlocked = true;
                        countDownText.setVisibility(View.VISIBLE);

                        // Cancelling the old timer keeps two timers from writing to the same label
                        // after repeated resumes.
                        if (expiryTimer != null) {
                            expiryTimer.cancel();
                        }

                        expiryTimer = new CountDownTimer(emojiPack.getRemainingTime(), 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                // For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and
                                // 3725 % 60 = 5 seconds.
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
                        unlockedPacks.removePack(packName);
                        PreferenceStore.putObject(
                                getActivity(),
                                "unlockedEmojiStickerPacks",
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
    public static StickerPackFragment newInstance(String packName) {
        StickerPackFragment f = new StickerPackFragment();
        Bundle args = new Bundle();
        args.putString("stickerPackName", packName);
        f.setArguments(args);
        return f;
    }

    private void showLock() {
        // An active unlock wins over a lock marker found while listing.
        if (isUnlocked) {
            return;
        }
        lockLayout.setVisibility(View.VISIBLE);
        countDownText.setVisibility(View.GONE);
        // The adapter is null when showLock runs from inside loadStickerPaths, before setupAdapter
        // assigns it; its lock handler is then cleared only on later calls.
        if (adapter != null) {
            adapter.setLockHandler(null);
        }
    }

    @Override
    public void onStickerClicked(View view, String packName, String imagePath) {
        // A locked pack only passes clicks on while an unlock is running
        if (listener != null && !(isLocked && !isUnlocked)) {
            listener.onStickerSelected(packName, imagePath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_pack, container, false);
        Bundle args = getArguments();
        if (args == null) {
            return view;
        }

        // Without arguments or a pack name, the bare layout is returned before any view, timer or
        // button is wired.
        packName = args.getString("stickerPackName", null);
        if (packName == null) {
            return view;
        }

        activity = (PasteFaceNewActivity) getActivity();
        recyclerView = view.findViewById(R.id.rvStickerPack);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, 20, true));
        progressBar = view.findViewById(R.id.pbStickerPack);
        lockLayout = view.findViewById(R.id.layoutLockStickerPack);
        countDownText = view.findViewById(R.id.tvCountDownStickerPackExpired);
        TextView descriptionForUnlock = view.findViewById(R.id.tvDescriptionForUnlockStickerPack);
        Button buttonUnlock = view.findViewById(R.id.buttonUnlockStickerPack);

        lockLayout.setVisibility(View.GONE);
        countDownText.setVisibility(View.GONE);

        // The product is computed in int, so it is exact up to 596 hours; for example, 24 gives
        // 86,400,000 ms.
        int hours = (int) this.activity.unlockDuration;
        descriptionForUnlock.setText(getResources().getQuantityString(R.plurals.description_for_unlock_emojisticker_pack, hours, hours));
        unlockDurationMillis = hours * 3600000;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading_reward_ads_text));
        progressDialog.setCancelable(false);

        // Polls for an ad every 500 ms for up to 5 s, which is about ten attempts, while a dialog
        // that cannot be cancelled stays up.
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
                // Reached only when no poll managed to show an ad within the timeout.
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onAdFailed();
                }
                Toast.makeText(getContext(), getResources().getString(R.string.failed_load_rewarded_ad), Toast.LENGTH_SHORT).show();
            }
        };

        buttonUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the wait from the full timeout if the button is pressed again.
                if (adTimer != null) {
                    adTimer.cancel();
                }
                progressDialog.show();
                adTimer.start();
            }
        });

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
     * The countdown is rebuilt in onResume from the stored remaining time; a pending ad wait is
     * dropped.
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

    @Override
    public void onResume() {
        super.onResume();
        // The unlock check runs on every resume, but the grid is built only the first time, so the
        // lock marker is read once per fragment instance.
        checkUnlockStatus();
        if (stickerPaths == null) {
            setupAdapter();
        }
    }

    /**
     * Without a listener, sticker taps are ignored and each ad poll runs on to the failure toast.
     */
    public void setListener(StickerPackListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the store if checkUnlockStatus did not, or starts an empty one. It adds a record
     * starting now and lasting unlockDurationMillis, saves it, then starts the countdown, hides
     * the overlay and hands this fragment back to the adapter as its lock handler.
     */
    public void unlockPack() {
        if (unlockedPacks == null) {
            unlockedPacks = (UnlockedEmojiStore) PreferenceStore.getObject(
                    getActivity(),
                    "unlockedEmojiStickerPacks",
                    UnlockedEmojiStore.class);

            if (unlockedPacks == null) {
                unlockedPacks = new UnlockedEmojiStore();
            }
        }

        UnlockedEmojiPack unlockedPack = new UnlockedEmojiPack(packName, System.currentTimeMillis(), unlockDurationMillis);
        unlockedPacks.addPack(unlockedPack);
        PreferenceStore.putObject(
                getActivity(),
                "unlockedEmojiStickerPacks",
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
        adapter.setLockHandler(StickerPackFragment.this);
    }

    /**
     * The ad wait lasts adTimeoutMillis, and a poll runs every adTickMillis.
     */
    private final long adTimeoutMillis = 5000;
    private final long adTickMillis = 500;

    private final String logTag = "EmojiStickerPackFrgmnt";

    private StickerPackListener listener;
    private StickerGridAdapter adapter;
    private String packName;
    /**
     * Null until the first setupAdapter; onResume uses it to build the grid only once.
     */
    private ArrayList<String> stickerPaths;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * True while a stored unlock is active; it is cleared only by a countdown's onFinish.
     */
    private boolean isUnlocked;
    private View lockLayout;
    private TextView countDownText;
    private long unlockDurationMillis;
    /**
     * Cached store of unlock records, filled by checkUnlockStatus or lazily by unlockPack.
     */
    private UnlockedEmojiStore unlockedPacks;
    private CountDownTimer expiryTimer;
    private CountDownTimer adTimer;
    /**
     * Read only for unlockDuration in onCreateView.
     */
    private PasteFaceNewActivity activity;
    /**
     * Set when the pack folder holds a "lock" marker; nothing in this class clears it.
     */
    private boolean isLocked;
    private ProgressDialog progressDialog;
}
