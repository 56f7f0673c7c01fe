/*
 * Robolectric tests that drive the sticker-pack screens the way a user does: opening My stickers
 * through EntryActivity, creating a pack through the FAB sheet and its dialog, sending a pack to
 * WhatsApp, renaming it on the details screen, and importing a file opened from outside the app.
 * Packs are seeded with StickerProviderTest.makePack. Results are checked in three places: on disk
 * under StickerHelper's pack root, through StickerPackStore, and through the GB provider's cursor.
 * The two private helpers hold the launch sequences the tests share, and the @Before step must run
 * before any share so FileProvider resolves folders for the current test.
 */
package com.misaza.wemoji.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.misaza.wemoji.R;
import com.misaza.wemoji.walib.LocalGBStickerContentProvider;
import com.misaza.wemoji.walib.StickerPack;
import com.misaza.wemoji.walib.StickerPackStore;
import com.misaza.wemoji.walib.StickerProviderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.stickers.StickerHelper;
import app.stickers.StickerPackArchiver;

@RunWith(RobolectricTestRunner.class)
public class StickerPacksFlowTest {
    /**
     * The running test's Robolectric application; every file, store and provider checked below is
     * reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reaches the private static field by name, so this step depends on FileProvider keeping a map
     * field called sCache.
     */
    @Before
    public void forgetSharedFileRoots() {
        // FileProvider keeps the share folder of the first test that shares; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Runs every task already queued on the main looper, so posted work such as adapter loads and
     * dialog callbacks is done before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** My stickers as the app opens it: EntryActivity loads the packs and starts the list. */
    private StickerPackListActivity openMyStickers() {
        // setup() runs create, start, post-create, resume and visible; by then EntryActivity must
        // have started the list, and getNextStartedActivity takes that intent off the shadow's
        // queue.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent listIntent = shadowOf(entry).getNextStartedActivity();
        assertEquals(StickerPackListActivity.class.getName(), listIntent.getComponent().getClassName());
        // The list is built from the exact intent EntryActivity sent, so any extras it set reach
        // the list as they would on a device.
        StickerPackListActivity list = Robolectric.buildActivity(StickerPackListActivity.class, listIntent).setup().get();
        idle();
        // Measuring and laying out the decor view at 480 x 800 gives the RecyclerView a size, so
        // it binds rows and findViewHolderForAdapterPosition returns a holder instead of null.
        list.getWindow().getDecorView().measure(480, 800);
        list.getWindow().getDecorView().layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void createPackThroughDialogMakesFolderAndDataFileAndListsIt() {
        StickerPackListActivity list = openMyStickers();
        // Starts from an empty list, since no pack exists yet in this test's files.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.sticker_pack_list)).getAdapter().getItemCount());

        // The FAB opens a sheet dialog, and the sheet's normal-sticker button then opens the
        // create dialog.
        list.findViewById(R.id.fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.imageButtonCreateNormalSticker).performClick();
        // the sheet's icon animation restarts itself forever; Robolectric would never go idle
        View animatedIcon = sheet.findViewById(R.id.imageButtonCreateAnimatedSticker);
        // The listener is detached before clearAnimation, which leaves nothing to start the
        // animation again.
        animatedIcon.getAnimation().setAnimationListener(null);
        animatedIcon.clearAnimation();
        Dialog create = ShadowDialog.getLatestDialog();
        // A different latest dialog proves the create dialog opened on top of the sheet.
        assertNotEquals(sheet, create);
        ((TextView) create.findViewById(R.id.etStickerPackName)).setText("Dogs");
        ((TextView) create.findViewById(R.id.etStickerPackAuthor)).setText("Bob");
        // Save has to be enabled once a name and an author are filled in.
        assertTrue(create.findViewById(R.id.buttonSave).isEnabled());
        create.findViewById(R.id.buttonSave).performClick();

        // Exactly one folder under the pack root, holding the pack's data file and a default tray
        // icon.
        File[] folders = StickerHelper.getStickerPackRootDir(app).listFiles();
        assertEquals(1, folders.length);
        assertTrue(new File(folders[0], "stickerpack.json").isFile());
        assertTrue(new File(folders[0], "default_tray_icon.png").isFile());
        // Saving closes the list and starts EntryActivity again, so the new pack shows only after
        // a fresh load, which the test repeats through openMyStickers.
        assertTrue(list.isFinishing());
        assertEquals(EntryActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        RecyclerView rv = openMyStickers().findViewById(R.id.sticker_pack_list);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Row 0's title is the name typed into the dialog.
        TextView title = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStickerPackTitle);
        assertEquals("Dogs", title.getText().toString());
    }

    @Test
    public void addToWhatsAppFromListSendsEnableStickerPackIntent() throws Exception {
        // Three stickers, the minimum the validator accepts: StickerProviderTest shows two are
        // refused and three pass.
        StickerPack pack = StickerProviderTest.makePack(app, "Birds", 3);
        StickerPackListActivity list = openMyStickers();
        RecyclerView rv = list.findViewById(R.id.sticker_pack_list);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonAddToWhatsapp).performClick();

        // The intent goes out through startActivityForResult, so it is read from the for-result
        // queue, not from getNextStartedActivity.
        Intent sent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.getAction());
        assertEquals(pack.identifier, sent.getStringExtra("sticker_pack_id"));
        // The authority is compared as a fixed string, so a change to the provider's authority
        // must be made in this assert too.
        assertEquals("com.misaza.wemoji.stickercontentprovider", sent.getStringExtra("sticker_pack_authority"));
        assertEquals("Birds", sent.getStringExtra("sticker_pack_name"));
    }

    @Test
    public void detailsScreenRenamesPack_bothProvidersServeTheNewName() throws Exception {
        StickerPack pack = StickerProviderTest.makePack(app, "Old name", 3);
        // Checked before the rename, so the later assert shows the GB provider picked up the new
        // name and not an older one.
        assertEquals("Old name", gbProviderPackName());
        Intent intent = new Intent(app, StickerPackDetailsActivity.class)
                .putExtra("show_up_button", true).putExtra("sticker_pack", pack);
        ActivityController<StickerPackDetailsActivity> controller = Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup();
        StickerPackDetailsActivity details = controller.get();
        // The details screen lists the pack's three stickers.
        assertEquals(3, ((RecyclerView) details.findViewById(R.id.rvStickers)).getAdapter().getItemCount());

        details.findViewById(R.id.buttonRenamePack).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rename dialog opens filled with the current name.
        assertEquals("Old name", ((TextView) dialog.findViewById(R.id.etStickerPackName)).getText().toString());
        ((TextView) dialog.findViewById(R.id.etStickerPackName)).setText("New name");
        ((TextView) dialog.findViewById(R.id.etStickerPackAuthor)).setText("Carol");
        dialog.findViewById(R.id.buttonSave).performClick();

        // get(0) is the only pack, and it keeps its identifier: the rename edits the pack in place
        // rather than adding a new one.
        StickerPack stored = StickerPackStore.getAllStickerPacks(app).get(0);
        assertEquals(pack.identifier, stored.identifier);
        assertEquals("New name", stored.name);
        assertEquals("Carol", stored.publisher);
        // The GB provider serves the new name right after Save, with no refresh step in the test.
        assertEquals("New name", gbProviderPackName());
        assertEquals("New name", ((TextView) details.findViewById(R.id.tvPackName)).getText().toString());
        // The result is RESULT_OK with should_refresh=true, set while the details screen is still
        // open.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("should_refresh", false));
    }

    /** The first pack's name as GB WhatsApp reads it from its own provider. */
    private String gbProviderPackName() {
        // Queries with no projection or selection and reads the first row, which is the only pack
        // in these tests; a null or empty cursor makes this throw and fails the test.
        try (Cursor c = app.getContentResolver().query(LocalGBStickerContentProvider.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("sticker_pack_name"));
        }
    }

    /** A file opened with the app, as from a file manager, and the import confirmed. */
    private ImportStickerPackActivity openWithAppAndConfirmImport(File file) {
        // Makes AsyncTask work run inline on the calling thread, so the import runs inside the
        // confirm click below and not on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // ACTION_VIEW with a file: URI, the way an open-with from a file manager arrives.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ImportStickerPackActivity importer = Robolectric.buildActivity(ImportStickerPackActivity.class, view).setup().get();
        // The importer asks before importing, and the latest dialog is that confirmation, an
        // androidx AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming starts the import; idle() then delivers what it posts back to the main
        // thread, such as the next activity or a result dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return importer;
    }

    @Test
    public void fileWithoutPackIsRefusedAsInvalid() throws Exception {
        // The .wemoji name is kept, but the content is plain text, not a pack.
        File text = new File(app.getCacheDir(), "x.wemoji");
        Files.write(text.toPath(), "not a pack".getBytes());
        ImportStickerPackActivity importer = openWithAppAndConfirmImport(text);

        // No activity starts; the refusal appears as a dialog whose message is the invalid-file
        // string, and the store stays empty.
        assertNull(shadowOf(importer).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.invalid_sticker_pack_file), message.getText().toString());
        assertEquals(0, StickerPackStore.getAllStickerPacks(app).size());
    }

    @Test
    public void sharedPackImportsBackWhole() throws Exception {
        StickerPack pack = StickerProviderTest.makePack(app, "Fish", 3);
        // createPackZip writes the share file that getShareStickerPackFile names after the pack,
        // "Fish" here, and that file is what gets imported.
        assertTrue(StickerPackArchiver.createPackZip(app, pack));
        File zip = StickerHelper.getShareStickerPackFile(app, "Fish");
        assertTrue(zip.length() > 0);

        ImportStickerPackActivity importer = openWithAppAndConfirmImport(zip);

        assertEquals(EntryActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        List<StickerPack> packs = StickerPackStore.getAllStickerPacks(app);
        // The import adds a copy under a new identifier, so the store holds two packs; the copy is
        // picked by identifier rather than by its place in the list.
        assertEquals(2, packs.size());
        StickerPack imported = packs.get(0).identifier.equals(pack.identifier) ? packs.get(1) : packs.get(0);
        assertNotEquals(pack.identifier, imported.identifier);
        assertEquals("Fish", imported.name);
        // "Ann" is the publisher makePack always uses.
        assertEquals("Ann", imported.publisher);
        assertEquals(pack.trayImageFile, imported.trayImageFile);
        File srcDir = new File(StickerHelper.getStickerPackRootDir(app), pack.identifier);
        File newDir = new File(StickerHelper.getStickerPackRootDir(app), imported.identifier);
        assertEquals(3, imported.getStickers().size());
        List<String> names = new ArrayList<>();
        // Every non-JSON file of the source folder must be in the new folder byte for byte; a file
        // missing there makes readAllBytes throw.
        for (String name : srcDir.list()) {
            if (name.endsWith(".json")) continue;
            names.add(name);
            assertArrayEquals(name, Files.readAllBytes(new File(srcDir, name).toPath()),
                    Files.readAllBytes(new File(newDir, name).toPath()));
        }
        // 4 = the 3 stickers plus default_tray_icon.png.
        assertEquals(4, names.size());
    }

    @Test
    public void packWithASubfolderIsSharedAndImportsBackWithIt() throws Exception {
        StickerPack pack = StickerProviderTest.makePack(app, "Birds", 1);
        // An extra folder with a text file, which is neither a sticker nor the data file.
        File sub = new File(new File(StickerHelper.getStickerPackRootDir(app), pack.identifier), "extra");
        assertTrue(sub.mkdirs());
        Files.write(new File(sub, "note.txt").toPath(), "kept".getBytes());
        assertTrue(StickerPackArchiver.createPackZip(app, pack));

        // The share file named after "Birds" holds the pack together with its extra folder.
        openWithAppAndConfirmImport(StickerHelper.getShareStickerPackFile(app, "Birds"));

        List<StickerPack> packs = StickerPackStore.getAllStickerPacks(app);
        assertEquals(2, packs.size());
        StickerPack imported = packs.get(0).identifier.equals(pack.identifier) ? packs.get(1) : packs.get(0);
        // The subfolder does not count as a sticker, so the copy still has one.
        assertEquals(1, imported.getStickers().size());
        File note = new File(StickerHelper.getStickerPackRootDir(app), imported.identifier + "/extra/note.txt");
        assertEquals("kept", new String(Files.readAllBytes(note.toPath())));
    }
}
