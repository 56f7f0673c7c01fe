/*
 * Static helpers that manage sticker packs stored as folders under the app's internal files
 * directory, each holding a JSON data file, a tray icon and sticker images. Most edits follow one
 * pattern: find the pack folder, load its data with readStickerPack, change fields, save with
 * writeStickerPackData, then call update on the local sticker provider's URI. These edit and
 * create methods return null on success or a localized error string on failure. Creation makes a
 * folder with a timestamp in its name, writes the default tray icon before the data file, and
 * deletes the folder if the data write fails. Other helpers build cache and external-storage
 * paths, make timestamped file names, add or remove placeholder stickers around a count of three,
 * and move cut-object images into the app's external files folder once.
 */
package app.stickers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;
import com.misaza.wemoji.walib.AppConfig;
import com.misaza.wemoji.walib.LocalGBStickerContentProvider;
import com.misaza.wemoji.walib.LocalStickerContentProvider;
import com.misaza.wemoji.walib.StickerPack;
import com.misaza.wemoji.walib.StickerPackData;
import com.misaza.wemoji.walib.Sticker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The class has no fields, so calls from different screens share state only through the pack
 * folders on disk and the content provider.
 */
public class StickerHelper {

    /**
     * The given name is used both to find the pack folder and as the new identifier, so afterwards
     * the identifier stored in the data file matches the folder name. Returns null on success;
     * otherwise it returns the not-found, read-failure or write-failure message, in that order of
     * checks.
     */
    public static String renameStickerPack(Context context, String renamePackTo) {

        File stickerPackRootDir = getStickerPackRootDir(context);
        File stickerPackDir = new File(stickerPackRootDir, renamePackTo);

        if (!fileExists(stickerPackDir)) {
            return context.getString(R.string.stickerpack_not_found);
        }

        StickerPackData oldStickerPack = readStickerPack(context, stickerPackDir);

        if (oldStickerPack == null) {
            return context.getString(R.string.failed_rename_sticker_pack);
        }

        // Only the identifier changes; every other field keeps the value just read from disk.
        oldStickerPack.setIdentifier(renamePackTo);

        boolean result = writeStickerPackData(context, stickerPackDir, oldStickerPack);

        if (!result) {
            return context.getString(R.string.error_general_when_rename_sticker_pack);
        }

        // Runs only after a successful write, so the provider is never signalled for a change that
        // did not reach the file.
        context.getContentResolver().update(LocalStickerContentProvider.CONTENT_URI, null, null, null);

        return null;
    }

    /**
     * The folder is found from the in-memory pack's identifier, but the saved data comes from
     * disk, so only name and publisher change. Any other field edited only in memory on
     * selectedStickerPack is not written.
     */
    public static String renameStickerPackDetails(Context context, StickerPack selectedStickerPack, String nameField, String publisherField) {
        File stickerPackRootDir = getStickerPackRootDir(context);
        File stickerPackDir = new File(stickerPackRootDir, selectedStickerPack.identifier);

        if (!fileExists(stickerPackDir)) {
            return context.getString(R.string.stickerpack_not_found);
        }

        StickerPackData oldStickerPack = readStickerPack(context, stickerPackDir);

        if (oldStickerPack == null) {
            return context.getString(R.string.failed_rename_sticker_pack);
        }

        oldStickerPack.setName(nameField);
        oldStickerPack.setPublisher(publisherField);

        boolean result = writeStickerPackData(context, stickerPackDir, oldStickerPack);

        if (!result) {
            return context.getString(R.string.error_general_when_rename_sticker_pack);
        }
        context.getContentResolver().update(LocalStickerContentProvider.CONTENT_URI, null, null, null);
        return null;
    }

    /**
     * Fits the longer side to maxImgSize and scales the other side by the same ratio with integer
     * division. Example: 512x256 with max 96 gives height 256*96/512 = 48, so 96x48. A square
     * 512x512 takes the else branch and becomes 96x96. Smaller images are enlarged the same way,
     * for example 48x48 becomes 96x96.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int maxImgSize, int borderSize) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // If the bitmap is wider than it is tall
        if (bitmapWidth > bitmapHeight) {
            // Set the width to the max and adjust the height
            bitmapHeight = bitmapHeight * maxImgSize / bitmapWidth;
            bitmapWidth = maxImgSize;
        } else {
            // Set the height to the max and adjust the width
            bitmapWidth = bitmapWidth * maxImgSize / bitmapHeight;
            bitmapHeight = maxImgSize;
        }

        // Passing false turns off bilinear filtering, so pixels are sampled without smoothing.
        return Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
    }

    /**
     * Takes an absolute folder path rather than a pack identifier, so callers that hold only a
     * path, such as saveTrayIconPng, can use it. It only records the file name in the data file
     * and does not check that the icon file exists.
     */
    public static String changeTrayIconFile(Context context, String stickerPackDirPath, String iconName) {
        File dir = new File(stickerPackDirPath);

        if (!fileExists(dir)) {
            return context.getString(R.string.stickerpack_not_found);
        }
        StickerPackData stickerPackData = readStickerPack(context, dir);
        if (stickerPackData == null) {
            return context.getString(R.string.failed_change_tray_sticker_pack);
        }
        stickerPackData.setTrayImageFile(iconName);
        boolean result = writeStickerPackData(context, dir, stickerPackData);
        if (!result) {
            return context.getString(R.string.failed_change_tray_sticker_pack);
        }
        context.getContentResolver().update(LocalStickerContentProvider.CONTENT_URI, null, null, null);
        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The caller must close both streams,
     * because this method closes neither.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
    }

    /**
     * Creates a new, empty pack in a freshly named folder. Returns null on success or a localized
     * error message.
     */
    public static String createStickerPack(Context context, String nameField, String publisherField, boolean isAnimatedPack) {

        String stickerPackFoldername = generatePackFolderName(context);
        File stickerPackRootDir = getStickerPackRootDir(context);
        File stickerPackDir = new File(stickerPackRootDir, stickerPackFoldername);

        // The folder name is the current second plus a random three-digit number. Two packs
        // created in the same second can therefore collide; this branch reports that case instead
        // of overwriting the existing pack.
        if (fileExists(stickerPackDir)) {
            return context.getString(R.string.sticker_pack_already_exist);
        } else {
            boolean dirResult = stickerPackDir.mkdirs();
            if (!dirResult) {
                return context.getString(R.string.error_general_when_create_sticker_pack);
            }
            // Write the default tray icon inside the newly created sticker pack directory
            StickerHelper.writeDefaultTrayIconToDir(context, stickerPackDir.getAbsolutePath(), false, true);
            // The tray icon above was saved with reassignment off, because changeTrayIconFile
            // would need a data file that does not exist yet. The tray file name is instead set
            // here through the constructor.
            StickerPackData stickerPack = new StickerPackData(stickerPackFoldername,
                    nameField,
                    publisherField,
                    context.getString(R.string.default_tray_icon_name),
                    isAnimatedPack);

            // If the data file cannot be written, the folder is removed so that no half-made pack
            // is left on disk for the provider to list.
            boolean isSuccessWriteData = writeStickerPackData(context, stickerPackDir, stickerPack);
            if (!isSuccessWriteData) {
                if (stickerPackDir.exists()) {
                    // The folder already holds the tray icon, so it is deleted with its files.
                    StickerPackArchiver.deleteRecursive(stickerPackDir);
                }
                return context.getString(R.string.error_general_when_create_sticker_pack);
            }
            context.getContentResolver().update(LocalStickerContentProvider.CONTENT_URI, null, null, null);
            return null;
        }
    }

    /**
     * Behaves the same as createStickerPack, but also reports the new folder name to the caller
     * through identifierPackFolder.
     */
    public static String createStickerPackWithId(Context context, String nameField, String publisherField, boolean isAnimatedPack, StringBuilder identifierPackFolder) {
        String stickerPackFoldername = generatePackFolderName(context);
        File stickerPackRootDir = getStickerPackRootDir(context);
        File stickerPackDir = new File(stickerPackRootDir, stickerPackFoldername);

        if (fileExists(stickerPackDir)) {
            return context.getString(R.string.sticker_pack_already_exist);
        } else {
            boolean dirResult = stickerPackDir.mkdirs();
            if (!dirResult) {
                return context.getString(R.string.error_general_when_create_sticker_pack);
            }
            // Write the default tray icon inside the newly created sticker pack directory
            StickerHelper.writeDefaultTrayIconToDir(context, stickerPackDir.getAbsolutePath(), false, true);
            StickerPackData stickerPack = new StickerPackData(stickerPackFoldername,
                    nameField,
                    publisherField,
                    context.getString(R.string.default_tray_icon_name),
                    isAnimatedPack);

            boolean isSuccessWriteData = writeStickerPackData(context, stickerPackDir, stickerPack);
            if (!isSuccessWriteData) {
                if (stickerPackDir.exists()) {
                    // The folder already holds the tray icon, so it is deleted with its files.
                    StickerPackArchiver.deleteRecursive(stickerPackDir);
                }
                return context.getString(R.string.error_general_when_create_sticker_pack);
            }
            // The builder is appended to, not cleared, and only on success. On any error return it
            // stays as the caller passed it.
            identifierPackFolder.append(stickerPackFoldername);
            context.getContentResolver().update(LocalStickerContentProvider.CONTENT_URI, null, null, null);
            return null;
        }
    }

    /**
     * Rewrites the default tray icon in an existing pack's folder, which is found from the pack
     * identifier. The two flags are passed through to saveTrayIconPng unchanged.
     */
    public static void regenerateTrayIcon(Context context, StickerPack stickerPack, boolean reassignTrayIcon, boolean replaceExistingOne) {
        File stickerPackRootDir = getStickerPackRootDir(context);
        File stickerpackFolderDir = new File(stickerPackRootDir, stickerPack.identifier);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_tray_icon);
        saveTrayIconPng(context,
                stickerpackFolderDir.getAbsolutePath(),
                bitmap,
                context.getString(R.string.default_tray_icon_name),
                reassignTrayIcon,
                replaceExistingOne);
        // saveTrayIconPng recycles the scaled copy it makes. The decoded resource bitmap is still
        // owned here, so it is released here.
        bitmap.recycle();
    }

    /**
     * Does the same as regenerateTrayIcon, but for a folder path. createStickerPack uses it before
     * any data file exists.
     */
    public static void writeDefaultTrayIconToDir(Context context, String stickerPackDirPath, boolean reassignTrayIcon, boolean replaceExistingOne) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_tray_icon);
        saveTrayIconPng(context, stickerPackDirPath, bitmap, context.getString(R.string.default_tray_icon_name), reassignTrayIcon, replaceExistingOne);
        bitmap.recycle();
    }

    /**
     * Writes totalStickers placeholder images into the pack folder. Static packs get a blank
     * 512x512 WebP; animated packs get a copy of a bundled animated WebP asset. Failures are
     * logged per file and do not stop the loop.
     */
    public static void addEmptyStickers(Context context, StickerPack stickerPack, int totalStickers) {

        // getBaseStickerDir plus the paste directory string resolves to the same folder as
        // getStickerPackRootDir, so the files land in the pack's own folder.
        String pasteDirPath = getBaseStickerDir(context)
                + context.getString(R.string.paste_directory) + "/" + stickerPack.identifier;

        if (!stickerPack.animated) {
            // A new ARGB_8888 bitmap starts fully transparent. The same bitmap is compressed again
            // for each file instead of being recreated.
            Bitmap emptyBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < totalStickers; i++) {
                String filename = generateEmptyStickerName(context);
                File destinationFolder = new File(pasteDirPath);
                if (!destinationFolder.exists()) {
                    destinationFolder.mkdirs();
                }

                File file = new File(pasteDirPath, filename);

                try {
                    OutputStream outStream;
                    outStream = new FileOutputStream(file);
                    // A low quality of 10 keeps a blank image small, since it has no detail to
                    // lose.
                    emptyBitmap.compress(Bitmap.CompressFormat.WEBP, 10, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {  //Add placebo Animated Sticker .webp

            AssetManager assetManager = context.getAssets();

            for (int i = 0; i < totalStickers; i++) {
                String filename = generateEmptyStickerName(context);
                File destinationFolder = new File(pasteDirPath);
                if (!destinationFolder.exists()) {
                    destinationFolder.mkdirs();
                }

                // Define the path for the new file
                File outFile = new File(pasteDirPath, generateEmptyStickerName(context));

                // Opens a new asset stream for every copy because copyStream reads it to the end.
                // Only IOException is caught, so other failures leave this method.
                try {
                    // Open an input stream for the existing .webp file
                    InputStream in = assetManager.open("animated-empty-sticker.webp");
                    OutputStream out = new FileOutputStream(outFile);

                    // Copy the file content
                    copyStream(in, out);

                    in.close();
                    out.flush();
                    out.close();

                } catch (IOException e) {
                    Log.e("STICKER_HELPER", "Failed to copy asset file: " + filename, e);
                }
            }
        }

    }

    /**
     * Builds a name from the paste prefix, the empty-sticker marker, a 14-digit yyyyMMddHHmmss
     * timestamp and a three-digit random number, plus ".webp".
     */
    public static String generateEmptyStickerName(Context context) {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        // nextInt(900) gives 0 to 899, so adding 100 always yields three digits from 100 to 999.
        String randomNumber = String.valueOf(new Random().nextInt((999 - 100) + 1) + 100);
        return context.getString(R.string.photo_paste_name) +
                context.getString(R.string.sticker_pack_prefix_empty_sticker) +
                timestamp + randomNumber + ".webp";
    }

    /**
     * When the file exists and replaceExistingOne is false, the method returns early. In that case
     * nothing is written and no reassignment happens either.
     */
    public static void saveTrayIconPng(Context context, String stickerpackFolderDirPath, Bitmap trayIcon, String trayIconFileName, boolean reassignTrayIconToStickerPackFolder, boolean replaceExistingOne) {
        File file = new File(stickerpackFolderDirPath, trayIconFileName);
        //Replace an existing tray icon only when asked to
        if (replaceExistingOne && file.exists()) {
            file.delete();
        } else if (file.exists()) {
            //Don't write, just return here.
            return;
        }
        OutputStream trayFileOut;

        // The input is replaced by a copy at most 96 pixels on its longer side. The caller keeps
        // ownership of the original bitmap.
        trayIcon = scaleBitmapToFit(trayIcon, 96, 0);

        try {
            trayFileOut = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 30 does not change the output.
            trayIcon.compress(Bitmap.CompressFormat.PNG, 30, trayFileOut);
            trayFileOut.flush();
            trayFileOut.close();
            trayIcon.recycle();
            // This runs only after a successful write. It needs an existing data file in the
            // folder; otherwise changeTrayIconFile returns an error string, and this method
            // ignores that result.
            if (reassignTrayIconToStickerPackFolder) {
                changeTrayIconFile(context, stickerpackFolderDirPath, trayIconFileName);
            }

        } catch (NullPointerException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole object with Gson into the pack's data file and replaces any previous
     * content. Returns true only if writing and closing both finished without an IOException. Null
     * data returns false before any file is opened.
     */
    public static boolean writeStickerPackData(Context context, File stickerpackDir, StickerPackData stickerPackData) {
        File file = new File(stickerpackDir, context.getString(R.string.stickerpack_data_name));
        boolean isSuccessWrite = false;

        if (stickerPackData == null) { // Null checker just in case
            return false;
        }

        try {
            // FileWriter truncates the existing file on open. If serialization then fails, the old
            // content is already gone.
            FileWriter fileWriter = new FileWriter(file);
            Gson gson = new Gson();
            gson.toJson(stickerPackData, fileWriter);
            fileWriter.flush();
            fileWriter.close();
            isSuccessWrite = true;
        } catch (IOException e) {

        }
        return isSuccessWrite;
    }

    /**
     * Joins the identifier and folder name with the platform separator under the pack root, so the
     * result is two levels below it.
     */
    public static File getStickerPackFolder(Context context, String stickerPackId, String stickerPackFolderName) {
        return new File(getStickerPackRootDir(context), stickerPackId + File.separator + stickerPackFolderName);
    }

    /**
     * Same shape as generateEmptyStickerName but without the empty-sticker marker. The marker is
     * the only thing that tells a placeholder name apart from a photo name.
     */
    public static String generatePhotoName(Context context) {

        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String randomNumber = String.valueOf(new Random().nextInt((999 - 100) + 1) + 100);
        return context.getString(R.string.photo_paste_name) + timestamp + randomNumber + ".webp";
    }

    /**
     * Result is the folder prefix, 14 timestamp digits and 3 random digits, with no extension.
     */
    public static String generatePackFolderName(Context context) {

        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String randomNumber = String.valueOf(new Random().nextInt((999 - 100) + 1) + 100);
        return context.getString(R.string.sticker_pack_prefix_foldername) + timestamp + randomNumber;
    }


    /**
     * Parent folder of every pack folder, in internal app storage. The two resource strings are
     * joined directly, so any separator between them must come from the strings themselves.
     */
    public static File getStickerPackRootDir(Context context) {
        return new File(context.getFilesDir(), context.getString(R.string.base_sticker_directory) + context.getString(R.string.paste_directory));
    }


    /**
     * Uses the app-specific external files folder when the condition holds. Otherwise it falls
     * back to the shared external storage root. The cut directory string is appended directly to
     * either path.
     */
    public static String getCutDirectoryPath(Context context) {

        File externalFilesDir = context.getExternalFilesDir(null);

        String cutDirectoryPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || externalFilesDir != null) {
            cutDirectoryPath = externalFilesDir.getAbsolutePath() + context.getString(R.string.cut_directory);
            Log.d("STICKER_HELPER", "Use context.getExternalFilesDir");
        } else {
            cutDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.cut_directory);
            Log.d("STICKER_HELPER", "Use Environment.getExternalStorageDirectory");

        }

        return cutDirectoryPath;
    }

    /**
     * Internal files folder that holds the paste directory, and through it every pack folder.
     */
    public static File getBaseStickerDir(Context context) {
        return new File(context.getFilesDir(), context.getString(R.string.base_sticker_directory));
    }

    /**
     * Creates the share folder in the cache directory if needed. The returned file itself is not
     * created.
     */
    public static File getShareStickerPackFile(Context context, String fileName) {

        File dir = new File(context.getCacheDir(), context.getString(R.string.base_sharestickerpack_directory));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir,
                "/" + fileName + context.getString(R.string.sharestickerpack_extension));
    }

    /**
     * Linear scan that returns the first pack whose identifier matches, or null when none does.
     */
    public static StickerPack findStickerPackById(ArrayList<StickerPack> stickerPacks, String identifier) {

        for (StickerPack stickerPack : stickerPacks) {
            if (stickerPack.identifier.equals(identifier)) {
                return stickerPack;
            }
        }
        return null;
    }


    /**
     * Same name parts always give the same file, so a second call with equal arguments reuses the
     * earlier path. clearTempFiles empties this folder.
     */
    public static File getTempFile(Context context, String prefix, String sufix) {
        File dir = new File(context.getCacheDir(), context.getString(R.string.base_temp_files_directory));

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir,
                "/" + prefix + sufix);
    }

    /**
     * Same read, change, write and notify sequence as the rename methods. Only the fields that
     * resetMetadata touches differ from what is on disk.
     */
    public static String resetStickerPackMetadata(Context context, String stickerPackIdentifier) {

        File stickerPackRootDir = getStickerPackRootDir(context);
        File stickerPackDir = new File(stickerPackRootDir, stickerPackIdentifier);

        if (!fileExists(stickerPackDir)) {
            return context.getString(R.string.stickerpack_not_found);
        }

        StickerPackData oldStickerPack = readStickerPack(context, stickerPackDir);

        if (oldStickerPack == null) {
            return context.getString(R.string.failed_rename_sticker_pack);
        }

        // The reset happens in memory; nothing reaches disk until writeStickerPackData succeeds.
        oldStickerPack.resetMetadata();

        boolean result = writeStickerPackData(context, stickerPackDir, oldStickerPack);

        if (!result) {
            return context.getString(R.string.error_general_when_rename_sticker_pack);
        }

        context.getContentResolver().update(LocalStickerContentProvider.CONTENT_URI, null, null, null);

        return null;
    }

    private static boolean fileExists(File stickerPackDir) {
        return stickerPackDir.exists();
    }


    /**
     * The limit is inclusive: a pack with exactly 30 stickers counts as full.
     */
    public static boolean isStickerPackFull(StickerPack selectedStickerPack) {
        int stickersCount = selectedStickerPack.getStickers().size();
        return stickersCount >= 30;

    }

    /**
     * A null or empty tray name returns false without touching the file system. Otherwise the path
     * is built from the pack root, the identifier and the tray name.
     */
    public static boolean hasTrayIconFile(Context context, StickerPack stickerPack) {

        if (stickerPack.trayImageFile == null || stickerPack.trayImageFile.isEmpty()) {
            return false;
        } else {

            String trayFileFullPath = getStickerPackRootDir(context) + File.separator + stickerPack.identifier + File.separator + stickerPack.trayImageFile;
            File file = new File(trayFileFullPath);
            return file.exists();
        }
    }

    /**
     * Adjusts placeholder stickers before totalSelectedStickers new ones are added, aiming for at
     * least three stickers in all. If no real stickers remain, every placeholder is deleted. With
     * more than three in total, spare placeholders are deleted. With one or two in total,
     * placeholders are added up to three.
     */
    public static void adjustEmptyStickers(Context context, StickerPack selectedStickerPack, int totalSelectedStickers) {

        if (selectedStickerPack == null
                || selectedStickerPack.getStickers() == null
        ) {
            return;
        }

        List<Sticker> emptyStickers = selectedStickerPack.getEmptyStickers(context);
        // Counts the stickers already in the pack, placeholders included, plus the incoming ones.
        // Placeholders are then subtracted to give the real count.
        int totalStickers = selectedStickerPack.getStickers().size() + totalSelectedStickers;
        int emptyStickersSize = emptyStickers.size();
        int nonEmptyStickersCount = totalStickers - emptyStickersSize;


        // Example: three placeholders, no real stickers and nothing selected gives total 3 and
        // nonEmpty 0. All three files are deleted instead of being kept as padding.
        if (nonEmptyStickersCount <= 0 && emptyStickersSize > 0) {

            File stickerPackRootDir = getStickerPackRootDir(context);
            File stickerPackFolder = new File(stickerPackRootDir, selectedStickerPack.identifier);

            // Delete every remaining empty sticker
            for (Sticker eachEmptyStickerToDelete : emptyStickers) {
                File fileToBeRemoved = new File(stickerPackFolder, eachEmptyStickerToDelete.imageFileName);
                fileToBeRemoved.delete();
            }

            return;

        } else if (totalStickers >= 3) {
            // Exactly three in total needs no change, even if some of them are placeholders.
            if (totalStickers == 3) {
                return;
            }
            //More than 3 stickers: remove empty stickers to leave space for the new ones

            if (emptyStickersSize > 0) {
                int counter = 0;
                // Removes only as many placeholders as can go while three stickers remain.
                // Example: 1 real, 2 placeholders and 1 selected gives total 4 and nonEmpty 2, so
                // maxRemove = 2 - (3 - 2) = 1. A zero or negative result breaks the loop before
                // any deletion.
                int maxRemove = emptyStickersSize - (3 - nonEmptyStickersCount);

                File stickerPackRootDir = getStickerPackRootDir(context);
                File stickerPackFolder = new File(stickerPackRootDir, selectedStickerPack.identifier);

                for (Sticker eachEmptyStickerToDelete : emptyStickers) {
                    // Placeholders are taken in the order getEmptyStickers returns them. The count
                    // is capped by maxRemove and by the list size.
                    if (counter >= maxRemove) {
                        break;
                    }
                    counter++;
                    File fileToBeRemoved = new File(stickerPackFolder, eachEmptyStickerToDelete.imageFileName);
                    fileToBeRemoved.delete();
                }
            }
            return;
        }
        //Means stickerPack has lesser 3 stickers so we need to add some.
        //Fill it with empty stickers until the pack has 3 stickers.

        int totalStickersToMakeAs3 = (totalStickers - 3) * -1; // Need to substract to get positive number
        //Should always below 3
        if (totalStickersToMakeAs3 > 0 && totalStickersToMakeAs3 < 3) {
            // Adds 3 minus total. Example: one sticker and nothing selected gives 2 placeholders.
            // A total of 0 gives 3, which falls outside the range check, so nothing is added.
            StickerHelper.addEmptyStickers(context, selectedStickerPack, totalStickersToMakeAs3);
        }
    }

    /**
     * One-time move of cut images from the shared external cut folder into the app's external
     * files folder. A saved flag ends every later call early. Most exit paths set the flag,
     * including a missing source folder, a null target root, an unlistable source, and devices
     * newer than Q.
     */
    public static void moveCutObjectsToAppDir(Context context) {

        // Only perform fix once
        boolean isMoveCutObjectDirSuccess = AppUtils.getBooleanPref(context, "MOVE_CUTOBJECT_DIR_ANDROID_Q", false);
        if (isMoveCutObjectDirSuccess) {
            Log.d("STICKER_HELPER", "Skip move cut objects, already moved!");
            return;
        }
        // Only Q and older devices take the move path; newer ones just record the flag.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

            File cutObjectsInsideDirThatWillBeMoved = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.cut_directory));
            if (!cutObjectsInsideDirThatWillBeMoved.exists()) {
                Log.d("STICKER_HELPER", "Skip move cut objects, folder doesn't exist!");
                AppUtils.saveFlag(context, "MOVE_CUTOBJECT_DIR_ANDROID_Q", true);
                return;
            }

            Log.d("STICKER_HELPER", "srcDir FilePath: " + cutObjectsInsideDirThatWillBeMoved.getPath());

            File destinationCutObjectsDir;

            if (context.getExternalFilesDir(null) != null) {
                destinationCutObjectsDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + context.getString(R.string.cut_directory));
            } else {
                Log.d("STICKER_HELPER", "Skip move cut objects, getExternalFilesDir is null");
                AppUtils.saveFlag(context, "MOVE_CUTOBJECT_DIR_ANDROID_Q", true);
                return;//Cancel moving, something not right here!!
            }


            if (!destinationCutObjectsDir.exists()) {
                boolean mkdirs = destinationCutObjectsDir.mkdirs();
                if (!mkdirs) {
                    // This is the one exit that skips saving the flag, so a failed folder creation
                    // is tried again on the next call.
                    return;
                }
            }

            File[] cutObjectPhotos = cutObjectsInsideDirThatWillBeMoved.listFiles();

            if (cutObjectPhotos != null) {
                Log.d("STICKER_HELPER", "cutObjectsInsideDirThatWillBeMoved Size: " + cutObjectPhotos.length);
                Log.d("STICKER_HELPER", "Start moving each file in cutObjectsInsideDirThatWillBeMoved");
                for (File file : cutObjectPhotos) {

                    File destination = new File(destinationCutObjectsDir, file.getName());

                    Log.d("STICKER_HELPER", "srcFile FileName:" + file.getName());
                    Log.d("STICKER_HELPER", "destDir Destination FilePath:" + destination.getPath());


                    // Files whose name already exists at the destination are skipped and stay in
                    // the source folder. A failed renameTo is only logged.
                    if (!destination.exists()) { //if you want to force it to overwrite if exists, remove !destination.exists()
                        boolean isSuccessMoveFile = file.renameTo(destination);
                        Log.d("STICKER_HELPER", "isSuccessMoveFile:" + isSuccessMoveFile);
                    }
                }
                Log.d("STICKER_HELPER", "Successfully move all cut object photos!");

                // The flag is saved even if some moves failed, so files left behind are not
                // retried.
                AppUtils.saveFlag(context, "MOVE_CUTOBJECT_DIR_ANDROID_Q", true);
            } else {
                Log.d("STICKER_HELPER", "Skip moving file, no permission to access getExternalStorageDirectory");
                AppUtils.saveFlag(context, "MOVE_CUTOBJECT_DIR_ANDROID_Q", true);
            }
        } else {
            AppUtils.saveFlag(context, "MOVE_CUTOBJECT_DIR_ANDROID_Q", true);
        }
    }

    /**
     * Returns null when the data file is missing; callers treat that as a read failure. Parsing
     * errors from Gson are not caught here.
     */
    public static StickerPackData readStickerPack(Context context, File stickerPackFolder) {
        File file = new File(stickerPackFolder, context.getString(R.string.stickerpack_data_name));
        Gson gson = new Gson();

        JsonReader stickerPackJsonReader;
        try {
            stickerPackJsonReader = new JsonReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // The reader is closed after parsing. A failure to close is only logged, and the parsed
        // data is still returned.
        StickerPackData stickerPack = gson.fromJson(stickerPackJsonReader, StickerPackData.class);
        try {
            stickerPackJsonReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stickerPack;

    }

    /**
     * Always signals the local provider. The second provider is signalled only while
     * AppConfig.gbEnabled is true.
     */
    public static void notifyStickerPacksChanged(Context context) {
        context.getContentResolver().update(LocalStickerContentProvider.CONTENT_URI, null, null, null);
        if (AppConfig.gbEnabled) {
            context.getContentResolver().update(LocalGBStickerContentProvider.CONTENT_URI, null, null, null);
        }
    }

    /**
     * Deletes only the direct entries of the temp folder; the folder itself stays. Any exception
     * is passed to CrashReporter and does not reach the caller.
     */
    public static void clearTempFiles(Context context) {
        File tempFilesDir = new File(context.getCacheDir(), context.getString(R.string.base_temp_files_directory));

        try {
            if (tempFilesDir.exists()) {
                String[] children = tempFilesDir.list();
                if (children != null) {
                    if (children.length > 0) {
                        for (String eachFile : children) {
                            File file = new File(tempFilesDir, eachFile);
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException("Failed to removeEachTempFiles", e);
        }
    }
}
