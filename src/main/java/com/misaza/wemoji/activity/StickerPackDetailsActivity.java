/*
 * Shows one pack taken from the sticker_pack extra and keeps it in the stickerPack field, which
 * the header, the grid adapter and every action read. Changes are made elsewhere: in
 * PasteFaceNewActivity, in StickerHelper, in the rename dialog and in the sticker transfer. After
 * each change, reload() fetches the pack anew from StickerPackStore, marks the result for the
 * caller and redraws through showPack(). Adding to WhatsApp runs the validator first and shows its
 * message on failure. The four-column grid indexes the current pack's sticker list directly, so
 * that list may be swapped only together with notifyDataSetChanged.
 */
package com.misaza.wemoji.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misaza.wemoji.R;
import com.misaza.wemoji.walib.Sticker;
import com.misaza.wemoji.walib.StickerPack;
import com.misaza.wemoji.walib.StickerPackStore;
import com.misaza.wemoji.walib.StickerPackValidatorBeforeAddToWhatsapp;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.stickers.StickerHelper;
import app.stickers.StickerPackArchiver;
import app.stickers.StickerPackDialogs;

/**
 * One pack: its stickers, add a sticker, tray icon, rename, share, move / copy a sticker, add to
 * WhatsApp. Answers RESULT_OK with should_refresh once the pack changed.
 */
public class StickerPackDetailsActivity extends AddStickerPackActivity {
    /**
     * Request codes; onActivityResult handles both results the same way.
     */
    private static final int REQUEST_ADD_STICKER = 2, REQUEST_TRAY_ICON = 3;

    private StickerPack stickerPack;
    /**
     * Typed as the base adapter so showPack can notify it. The StickersAdapter behind it reads
     * stickerPack on every bind.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> stickersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_details);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // Shows the Up arrow only when the caller asked for it with show_up_button; by default
            // it stays hidden.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("show_up_button", false));
        }
        stickerPack = getIntent().getParcelableExtra("sticker_pack");

        findViewById(R.id.buttonAddSticker).setOnClickListener(v -> addSticker());
        // Opens the sticker editor for this pack in tray-icon-only mode; a RESULT_OK answer
        // reloads the pack.
        findViewById(R.id.buttonChangeTrayIcon).setOnClickListener(v -> startActivityForResult(
                new Intent(this, PasteFaceNewActivity.class)
                        .putExtra("sticker_pack_identifier", stickerPack.identifier)
                        .putExtra("only_generate_tray_icon", true), REQUEST_TRAY_ICON));
        findViewById(R.id.buttonRenamePack).setOnClickListener(v -> showRenameDialog());
        findViewById(R.id.buttonSharePack).setOnClickListener(v -> {
            // createPackZip reports failure as false, and only that case is handled here.
            if (!StickerPackArchiver.createPackZip(this, stickerPack)) {
                Toast.makeText(this, R.string.error_share_sticker_pack, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.buttonAddToWhatsapp).setOnClickListener(v -> addToWhatsApp());

        RecyclerView recyclerView = findViewById(R.id.rvStickers);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        stickersAdapter = new StickersAdapter();
        recyclerView.setAdapter(stickersAdapter);

        // A pack whose tray icon file is gone gets the default one back.
        if (!StickerHelper.hasTrayIconFile(this, stickerPack)) {
            // Runs before showPack so the header decodes the regenerated file. Because reload also
            // marks the result, the caller refreshes too.
            StickerHelper.regenerateTrayIcon(this, stickerPack, true, false);
            reload();
        }
        showPack();
    }

    /**
     * Called after every change. It rereads the name, the publisher, the sticker count and the
     * tray file, and notifies the whole grid.
     */
    private void showPack() {
        setTitle(stickerPack.name);
        ((TextView) findViewById(R.id.tvPackName)).setText(stickerPack.name);
        ((TextView) findViewById(R.id.tvPackInfo)).setText(stickerPack.publisher + " · "
                + getString(R.string.sticker_count, stickerPack.getStickers().size()));
        ((ImageView) findViewById(R.id.ivTrayIcon)).setImageBitmap(BitmapFactory.decodeFile(
                StickerHelper.getStickerPackFolder(this, stickerPack.identifier, stickerPack.trayImageFile).getPath()));
        stickersAdapter.notifyDataSetChanged();
    }

    /** Reads the pack again from storage and tells the list to refresh. */
    private void reload() {
        // Reads all packs from storage and picks this one by identifier. If the pack is no longer
        // found, the old copy stays shown.
        StickerPack fresh = StickerHelper.findStickerPackById(StickerPackStore.getAllStickerPacks(this), stickerPack.identifier);
        if (fresh != null) {
            stickerPack = fresh;
        }
        // Set on every reload, even when the pack was not found again, so the caller refreshes its
        // list after any change made here.
        setResult(RESULT_OK, new Intent().putExtra("should_refresh", true));
        showPack();
    }

    private void addSticker() {
        // A full pack stops here with a toast naming it, and the editor is never opened.
        if (StickerHelper.isStickerPackFull(stickerPack)) {
            Toast.makeText(this, getString(R.string.error_sticker_pack_destination_full, stickerPack.name), Toast.LENGTH_SHORT).show();
            return;
        }
        // The editor gets the pack id and whether to make an animated sticker, matching the pack's
        // kind.
        startActivityForResult(new Intent(this, PasteFaceNewActivity.class)
                .putExtra("sticker_pack_identifier", stickerPack.identifier)
                .putExtra("is_create_animated_sticker", stickerPack.animated), REQUEST_ADD_STICKER);
    }

    private void addToWhatsApp() {
        // The validator returns a message for the user, or null when the pack may be sent.
        String error = StickerPackValidatorBeforeAddToWhatsapp.validate(this, stickerPack);
        if (error != null) {
            BaseActivity.AlertDialogFragment.newInstance(R.string.title_validation_to_user, error).show(getSupportFragmentManager(), "validation error");
        } else {
            startWhatsAppAddPack(stickerPack.identifier, stickerPack.name, null);
        }
    }

    private void showRenameDialog() {
        // Reuses the add-pack dialog layout with a rename title, prefilled with the current name
        // and publisher.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_sticker_pack);
        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(R.string.dialog_title_rename_sticker_pack);
        final MaterialEditText name = dialog.findViewById(R.id.etStickerPackName);
        final MaterialEditText publisher = dialog.findViewById(R.id.etStickerPackAuthor);
        name.setText(stickerPack.name);
        publisher.setText(stickerPack.publisher);
        dialog.findViewById(R.id.buttonCancel).setOnClickListener(v -> dialog.cancel());
        dialog.findViewById(R.id.buttonSave).setOnClickListener(v -> {
            // The dialog is dismissed before validation. A rejected rename therefore shows the
            // alert after the dialog is gone, and the typed text is dropped.
            dialog.dismiss();
            // Returns an error message or null; only null leads to reload.
            String error = StickerHelper.renameStickerPackDetails(this, stickerPack,
                    name.getText().toString(), publisher.getText().toString());
            if (error != null) {
                BaseActivity.AlertDialogFragment.newInstance(R.string.title_validation_to_user, error).show(getSupportFragmentManager(), "validation error");
            } else {
                reload();
            }
        });
        dialog.show();
        // Sized once shown: full width, wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showStickerOptions(Sticker sticker) {
        // Order matters: index 0 is move and index 1 is copy, and which == 0 below selects move.
        String[] actions = {getString(R.string.action_move_sticker), getString(R.string.action_copy_sticker)};
        new AlertDialog.Builder(this)
                .setItems(actions, (d, which) -> StickerPackDialogs.showChooserWithTitle(this, stickerPack.animated,
                        stickerPack.identifier, actions[which], destination -> transferSticker(sticker, destination, which == 0)))
                .show();
    }

    /** Copies the sticker file into the destination pack; a move also removes it here. */
    private void transferSticker(Sticker sticker, StickerPack destination, boolean move) {
        // Both files keep the same name: the source sits in this pack's folder and the target in
        // the destination's. An existing target of that name is overwritten.
        File source = StickerHelper.getStickerPackFolder(this, stickerPack.identifier, sticker.imageFileName);
        File target = StickerHelper.getStickerPackFolder(this, destination.identifier, sticker.imageFileName);
        // try-with-resources closes both streams even when copying fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1; a 20000-byte file, for example,
            // takes writes of 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On a read or write failure only a toast is shown, and neither pack's records are
            // touched.
            Toast.makeText(this, R.string.error_move_copy_sticker, Toast.LENGTH_SHORT).show();
            return;
        }
        // The destination's bookkeeping runs first. Only a move then deletes the source file and
        // adjusts this pack by -1; a copy leaves this pack unchanged.
        StickerHelper.adjustEmptyStickers(this, destination, 1);
        StickerHelper.resetStickerPackMetadata(this, destination.identifier);
        if (move) {
            source.delete();
            StickerHelper.adjustEmptyStickers(this, stickerPack, -1);
            StickerHelper.resetStickerPackMetadata(this, stickerPack.identifier);
        }
        // Sends one notification after both packs are updated; reload then redraws this pack and
        // marks the result.
        StickerHelper.notifyStickerPacksChanged(this);
        reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed editor run leaves the pack as shown. A success under either
        // request code leads to the same reload.
        if ((requestCode == REQUEST_ADD_STICKER || requestCode == REQUEST_TRAY_ICON) && resultCode == RESULT_OK) {
            reload();
        }
    }

    private class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell is an ImageView made in code: full column width, a fixed height from the
            // dimen, and 6 px of padding on every side.
            int size = getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size);
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            image.setPadding(6, 6, 6, 6);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(image) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // position indexes the current pack's list. After reload swaps stickerPack, showPack's
            // notifyDataSetChanged keeps the count in step.
            Sticker sticker = stickerPack.getStickers().get(position);
            ((ImageView) holder.itemView).setImageBitmap(BitmapFactory.decodeFile(
                    StickerHelper.getStickerPackFolder(StickerPackDetailsActivity.this, stickerPack.identifier, sticker.imageFileName).getPath()));
            holder.itemView.setOnClickListener(v -> showStickerOptions(sticker));
        }

        @Override
        public int getItemCount() {
            return stickerPack.getStickers().size();
        }
    }
}
