/*
 * Lets the user pick a sticker pack with the requested animated flag, or create one, and hands the
 * result to a StickerPackCallback. Two dialogs call each other: the chooser's add button opens the
 * create dialog, and a saved new pack is looked up by its id, with the chooser shown again if it
 * can't be found. The chooser lists the packs left after filtering by animated flag and, when
 * moving or copying, without the source pack. The static title holds the heading for move or copy
 * mode, so showChooserWithTitle must store it before the chooser reads it.
 */
package app.stickers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.BaseActivity;
import com.misaza.wemoji.walib.StickerPack;
import com.misaza.wemoji.walib.StickerPackStore;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.adapters.StickerPackAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class StickerPackDialogs {

    /**
     * Called with a pack picked from the list or one just created; closing a dialog without
     * choosing never calls it.
     */
    public interface StickerPackCallback {
        void onStickerPackChosen(@NonNull StickerPack stickerPack);
    }

    /**
     *
     * @param context Activity context
     * @param isAnimatedPack true if you want to create animated sticker pack,
     *                      otherwise false
     * @param previousList if null the list will fetched from the store
     * @param externalIdentifier in case of move or copy
     * @param createdStickerPackCallback the result
     */
    private static void showAddStickerPackDialog(@NonNull Context context, boolean isAnimatedPack,
                                                 ArrayList<StickerPack>  previousList,
                                                 String externalIdentifier,
                                                 @NonNull StickerPackCallback createdStickerPackCallback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_sticker_pack);
        // Back and outside taps don't close this dialog; only Save or Cancel do.
        dialog.setCancelable(false);

        if (isAnimatedPack) {
            TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
            dialogTitle.setText(R.string.dialog_title_create_anim_sticker_pack);
        }

        MaterialEditText stickerPackNameEt = dialog.findViewById(R.id.etStickerPackName);
        MaterialEditText stickerPackPublisherEt = dialog.findViewById(R.id.etStickerPackAuthor);
        Button saveBtn = dialog.findViewById(R.id.buttonSave);
        Button cancelBtn = dialog.findViewById(R.id.buttonCancel);
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Opens the keyboard at once so the name field can be typed into; Save hides it again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        stickerPackNameEt.requestFocus();
        // Both fields start empty, so Save starts disabled until the watcher sees text in both.
        saveBtn.setEnabled(false);
        saveBtn.setTextColor(Color.GRAY);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields must be non-empty; text of spaces only counts as non-empty, since
                // nothing trims it.
                if (stickerPackNameEt.getText().toString().isEmpty() || stickerPackPublisherEt.getText().toString().isEmpty()) {
                    saveBtn.setEnabled(false);
                    saveBtn.setTextColor(Color.GRAY);
                } else {
                    saveBtn.setEnabled(true);
                    saveBtn.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                }
            }
        };
        stickerPackNameEt.addTextChangedListener(textWatcher);
        // One watcher on both fields, so an edit to either re-checks the pair.
        stickerPackPublisherEt.addTextChangedListener(textWatcher);

        saveBtn.setOnClickListener(v -> {
            // The dialog closes before validation, so a validation error shows the alert with this
            // dialog already gone.
            dialog.dismiss();
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
            final String name = stickerPackNameEt.getText().toString();
            final String publisher = stickerPackPublisherEt.getText().toString();

            StringBuilder newPackIdBuilder = new StringBuilder();
            // A null result means success; the new pack's id is written into the builder, which
            // may stay empty.
            String errorMessage = StickerHelper.createStickerPackWithId(context, name, publisher,isAnimatedPack, newPackIdBuilder);
            if (errorMessage == null) {
                if (!newPackIdBuilder.toString().isEmpty()) {
                    // Reads the store again, since the new pack is in neither previousList nor any
                    // earlier snapshot.
                    ArrayList<StickerPack> stickerPacks = StickerPackStore.getAllStickerPacks(context);
                    StickerPack found = StickerHelper.findStickerPackById(stickerPacks, newPackIdBuilder.toString());
                    if (found != null) {
                        createdStickerPackCallback.onStickerPackChosen(found);
                    } else {
                        // not found!! show chooser!
                        showPackChooserDialog(context, isAnimatedPack, previousList, externalIdentifier, createdStickerPackCallback);

                    }
                } else {
                    // show the sticker pack chooser
                    showPackChooserDialog(context, isAnimatedPack, previousList, externalIdentifier, createdStickerPackCallback);
                }
            } else {
                // The context must be a BaseActivity here to reach its fragment manager.
                BaseActivity.AlertDialogFragment.newInstance(R.string.title_validation_to_user, errorMessage)
                        .show(((BaseActivity) context).getSupportFragmentManager(),"validation error");
            }
        });


        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling calls no callback, so the caller gets no result.
                dialog.cancel();
            }
        });

        dialog.show();
        Window window = dialog.getWindow();
        // Set after show(), filling the width and sizing the height to the content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Removes packs in place from the given list: those whose animated flag differs and the one
     * whose identifier equals externalIdentifier. A null externalIdentifier removes no pack by id.
     * Example: static A, animated B, animated C with id "c", isAnimatedPack true and "c" leave
     * only B.
     */
    private static void filterPacks(ArrayList<StickerPack> stickerPacks, boolean isAnimatedPack,
                                   @Nullable String externalIdentifier) {
        // let's perform filtering
        Iterator<StickerPack> iterator = stickerPacks.iterator();
        while (iterator.hasNext()) {
            StickerPack stickerPack = iterator.next();
            if (stickerPack.animated != isAnimatedPack) {
                iterator.remove();
            } else if (stickerPack.identifier.equals(externalIdentifier)) {
                iterator.remove();
            }
        }
    }

    private static void showPackChooserDialog(@NonNull Context context, boolean isAnimatedPack,
                                              ArrayList<StickerPack> previousList,
                                              String externalIdentifier,
                                              @NonNull StickerPackCallback createdStickerPackCallback) {
        ArrayList<StickerPack> stickerPacks;
        if (previousList == null) {
            stickerPacks = StickerPackStore.getAllStickerPacks(context);
        } else {
            // The caller's list is used as is, so the filtering below changes that list too;
            // filtering a list a second time removes nothing more.
            stickerPacks = previousList;
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sticker_pack_chooser);
        // Unlike the create dialog, this one closes on back or outside taps, with no callback.
        dialog.setCancelable(true);
        // init views
        TextView dialogTitle = dialog.findViewById(R.id.tvDialogTitle);
        TextView dialogDescription = dialog.findViewById(R.id.tvDialogDescription);
        RecyclerView recyclerView =  dialog.findViewById(R.id.rvStickerPacksForChoose);
        FloatingActionButton fab = dialog.findViewById(R.id.fabAddStickerPack);
        TextView tvNoStickerPack = dialog.findViewById(R.id.tvNoStickerPack);

        filterPacks(stickerPacks, isAnimatedPack, externalIdentifier);

        // A non-null identifier means move or copy mode, which shows the last title stored by
        // showChooserWithTitle.
        if (externalIdentifier != null) {
            dialogTitle.setText(title);
            dialogDescription.setText(R.string.dialog_description_move_or_copy_sticker);
            tvNoStickerPack.setText(isAnimatedPack ? R.string.alert_no_other_animated_sticker_pack :R.string.alert_no_other_sticker_pack);
        } else {
            dialogTitle.setText(isAnimatedPack ? R.string.dialog_title_choose_an_animated_sticker_pack : R.string.dialog_title_choose_sticker_pack);
            tvNoStickerPack.setText(isAnimatedPack ? R.string.alert_no_animated_sticker_pack : R.string.alert_no_sticker_pack);
        }

        // the fab opens the dialog for creating a new pack
        fab.setOnClickListener(v -> {
            // Passes previousList and externalIdentifier on, so a fallback chooser after creation
            // keeps the same list and mode.
            dialog.dismiss();
            showAddStickerPackDialog(context, isAnimatedPack, previousList, externalIdentifier, createdStickerPackCallback);
        });

        // A full pack shows a toast naming it and leaves the chooser open; any other pack closes
        // the dialog and goes to the callback.
        StickerPackAdapter.OnPackClickListener onPackClickListener = new StickerPackAdapter.OnPackClickListener() {
            @Override
            public void onPackClick(StickerPack stickerPack) {
                // let's check if it's space
                if (StickerHelper.isStickerPackFull(stickerPack)) {
                    // not space available let's show the alert
                    Toast.makeText(context, String.format(context.getString(R.string.error_sticker_pack_destination_full), stickerPack.name), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    createdStickerPackCallback.onStickerPackChosen(stickerPack);
                }
            }
        };


        // The adapter gets the list after filtering.
        StickerPackAdapter stickerPackAdapter = new StickerPackAdapter(stickerPacks, onPackClickListener);
        recyclerView.setAdapter(stickerPackAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(layoutManager);

        // Shows the empty message when filtering left nothing; the add button still lets the user
        // create a pack.
        if (stickerPacks.size() > 0 ) {
            tvNoStickerPack.setVisibility(View.GONE);
        } else {
            tvNoStickerPack.setVisibility(View.VISIBLE);
        }

        dialog.show();
        Window window = dialog.getWindow();
        // Full width and half the screen height, e.g. 960 pixels on a 1920-pixel-high display.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, context.getResources().getDisplayMetrics().heightPixels / 2);
    }

    /**
     * Shows the pack chooser, or the create dialog when no matching pack exists.
     *
     * @param stickerPackCallback the callback listener
     */
    public static void showStickerPackChooser(@NonNull Context context, boolean isAnimatedPack, @NonNull StickerPackCallback stickerPackCallback) {

        ArrayList<StickerPack> stickerPacks = StickerPackStore.getAllStickerPacks(context);
        // Passing null keeps every pack of the right kind, since no pack is being moved or copied.
        filterPacks(stickerPacks, isAnimatedPack, null);
        if (stickerPacks.size() > 0) {
            showPackChooserDialog(context, isAnimatedPack, stickerPacks,null, stickerPackCallback);
        } else {
            // With no matching pack the chooser is skipped; the empty filtered list goes along as
            // previousList, so a fallback chooser reuses it rather than reading the store.
            showAddStickerPackDialog(context, isAnimatedPack, stickerPacks, null, stickerPackCallback);
        }

    }

    /**
     * Shared by every call; it keeps the last value stored by showChooserWithTitle and is empty
     * before the first one.
     */
    private static String title = "";
    public static void showChooserWithTitle(@NonNull Context context,  boolean isAnimatedPack,
                                            @NonNull String externalIdentifier,
                                            @NonNull String title,
                                            @NonNull StickerPackCallback stickerPackCallback) {
        // Must be stored before the chooser opens, since the chooser reads it in move or copy
        // mode.
        StickerPackDialogs.title = title;
        ArrayList<StickerPack> stickerPacks = StickerPackStore.getAllStickerPacks(context);
        // The full list is passed unfiltered; the chooser drops packs of the other kind and the
        // source pack named by externalIdentifier.
        showPackChooserDialog(context, isAnimatedPack, stickerPacks, externalIdentifier, stickerPackCallback);
    }
}
