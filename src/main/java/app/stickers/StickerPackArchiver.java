/*
 * Packs a sticker pack folder into a zip, offers it to the com.whatsapp package through a share
 * intent, and imports such zips back into the sticker root directory. createPackZip writes a
 * directory entry for the pack and recurses through addFilesToZip, then calls shareToWhatsApp.
 * importPack reads entries in stream order and sends the first folder carrying the pack prefix to
 * a newly generated folder. It checks each other path with ensureInsideDir, then renames the pack
 * through StickerHelper. If renaming reports an error, it removes the new folder with
 * deleteRecursive.
 */
package app.stickers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.misaza.wemoji.R;
import com.misaza.wemoji.walib.StickerPack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StickerPackArchiver {

    /**
     * Children go first because File.delete fails on a non-empty directory. Each delete result is
     * ignored, so a file that cannot be removed is silently left behind.
     */
    static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Takes the text from the last slash and strips the slashes, e.g. "/a/b/pack1" gives "/pack1",
     * then "pack1". A path ending in "/" gives an empty string.
     */
    private static String lastPathSegment(String path) {
        String lastPathSegment = path.substring(path.lastIndexOf("/"));
        lastPathSegment = lastPathSegment.replace("/", "");
        return lastPathSegment;
    }

    // Rejects archive entries whose path would resolve outside the target directory
    private static void ensureInsideDir(File dir, File target) throws IOException {
        // The trailing separator stops a sibling such as "/root/packs2" from passing as inside
        // "/root/packs". Canonical paths resolve "..", so an entry like "x/../../evil" is caught
        // after it resolves.
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Zip entry outside target directory: " + target.getPath());
        }
    }

    /**
     * Returns true once the zip is written and sharing has been tried, even if no activity was
     * found to receive it. Any exception while building the zip returns false.
     */
    public static boolean createPackZip(Context context, StickerPack stickerPack) {
        String sourcePath = StickerHelper.getBaseStickerDir(context) + context.getString(R.string.paste_directory) + "/" + stickerPack.identifier;

        // Each character in the class becomes an underscore, so the name "My:Pack?" gives the file
        // name "My_Pack_".
        String fileName = stickerPack.name.replaceAll("[|?*<\":>+\\[\\]/']", "_");
        File destinationFile = StickerHelper.getShareStickerPackFile(context, fileName);

        File path = new File(sourcePath);

        try (FileOutputStream fileOut = new FileOutputStream(destinationFile);
             ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileOut))) {

            // A source that is a plain file becomes a single entry named after its last path
            // segment, with no folder.
            if (!path.isDirectory()) {
                byte data[] = new byte[4096];
                int count;

                FileInputStream fileIn = new FileInputStream(sourcePath);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileIn, 4096);
                ZipEntry anEntry = new ZipEntry(lastPathSegment(sourcePath));
                anEntry.setTime(path.lastModified());
                zipStream.putNextEntry(anEntry);

                while ((count = bufferedInputStream.read(data, 0, 4096)) != -1) {
                    zipStream.write(data, 0, count);
                }
                try {
                    zipStream.closeEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bufferedInputStream.close();
            } else {
                // The pack folder gets its own "identifier/" entry first, so importPack sees the
                // root folder before any file in it. The prefix length cuts off the parent path
                // and its separator: with parent "/data/paste" (11 chars), 12 turns
                // "/data/paste/abc/1.webp" into "abc/1.webp".
                ZipEntry anEntry = new ZipEntry(lastPathSegment(path.toString()) + "/");
                anEntry.setTime(path.lastModified());
                zipStream.putNextEntry(anEntry);
                addFilesToZip(zipStream, path, path.getParent().length() + 1);
            }

            // Closing here writes the zip's central directory before another app is handed the
            // file. The later close from try-with-resources then has no effect.
            zipStream.close();

            shareToWhatsApp(context, destinationFile);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void shareToWhatsApp(Context context, File destinationFile) {
        try {
            // The file is exposed through a content URI from this FileProvider authority, so the
            // receiver never needs direct file-system access.
            Uri wrapUri = FileProvider.getUriForFile(context, "com.misaza.wemoji.sharedstickerpackcontentprovider", destinationFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Import this sticker pack using Wemoji Android App. Download at Playstore : http://play.google.com/store/apps/details?id="
                            + context.getPackageName());
            shareIntent.putExtra(Intent.EXTRA_STREAM, wrapUri);
            // This replaces the earlier "text/plain", so the intent is sent and resolved with the
            // custom pack MIME type.
            shareIntent.setType("application/wemojipack");

            // Verify that the intent will resolve to an activity
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // MATCH_DEFAULT_ONLY keeps only activities with the default category, the ones
            // startActivity can reach. The first one whose class name contains "com.whatsapp"
            // becomes the explicit target.
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean activityFound = false;

            for (ResolveInfo resolveInfo : resInfoList) {
                String activityName = resolveInfo.activityInfo.name;
                if (activityName.contains("com.whatsapp")) {
                    shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    activityFound = true;
                    break;
                }
            }
            if (activityFound) {
                context.startActivity(shareIntent);
            } else {
                String youDontHaveAppInstalled = context.getString(R.string.you_dont_have_app_installed);
                String whatsapp = "WhatsApp";
                Toast.makeText(context, String.format(youDontHaveAppInstalled, whatsapp), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {
            String youDontHaveAppInstalled = context.getString(R.string.you_dont_have_app_installed);
            String whatsapp = "WhatsApp";
            Toast.makeText(context, String.format(youDontHaveAppInstalled, whatsapp), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Imports a zipped sticker pack into the stickers directory
     *
     * @return boolean indicating imports success
     */
    public static boolean importPack(Context context, InputStream is) {
        // Fails with false, rather than an exception, both on IOException and when the zip has no
        // pack root folder.
        try {
            ZipInputStream zipStream = null;
            ZipEntry zipEntry = null;
            zipStream = new ZipInputStream(new BufferedInputStream(is));
            byte data[] = new byte[4096];
            int count;
            // The root must exist before anything is extracted, because folder entries are created
            // beneath it and files are written into those folders.
            File rootDir = StickerHelper.getStickerPackRootDir(context);
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
            String newRootFolder = "";
            String packFolderName = "";
            String archiveRootFolder = "";
            // FileOutputStream does not create parent folders, so each folder entry must come
            // before the files inside it, as createPackZip writes them. read returns -1 at the end
            // of the current entry, not the end of the archive.
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    String folderName = entryName;
                    // The first folder with the pack prefix is the pack root; its subfolders start
                    // with the same prefix. It gets a newly generated folder name, and its archive
                    // name is remembered so later entries are redirected into the new folder.
                    if (archiveRootFolder.isEmpty() && folderName.startsWith(context.getString(R.string.sticker_pack_prefix_foldername))) {
                        packFolderName = StickerHelper.generatePackFolderName(context);
                        newRootFolder = packFolderName + "/";
                        File dir = new File(rootDir + "/" + newRootFolder);
                        if (!dir.exists())
                            dir.mkdirs();
                        archiveRootFolder = folderName;
                    } else {
                        if(!archiveRootFolder.isEmpty())
                            folderName = folderName.replace(archiveRootFolder, newRootFolder);
                        File dir = new File(rootDir + "/" + folderName);
                        ensureInsideDir(rootDir, dir);
                        if (!dir.exists())
                            dir.mkdirs();
                    }
                    zipStream.closeEntry();
                } else {
                    if(!archiveRootFolder.isEmpty())
                        entryName = entryName.replace(archiveRootFolder, newRootFolder);
                    // A file entry is written to the path it names after the root redirection, so
                    // a path that still leaves the root after the check is rejected below.
                    String filePath = rootDir + "/" + entryName;
                    ensureInsideDir(rootDir, new File(filePath));
                    // The output file is closed even when reading the entry fails.
                    try (FileOutputStream fOut = new FileOutputStream(filePath)) {
                        while ((count = zipStream.read(data)) != -1) {
                            fOut.write(data, 0, count);
                        }
                    }
                    zipStream.closeEntry();
                }
            }

            zipStream.close();

            boolean importSuccess = !newRootFolder.isEmpty();
            // Runs only if a pack root folder was seen. A zip without one reports failure. A
            // non-null rename result discards the new folder and reports failure.
            if (!newRootFolder.isEmpty()) {
                String renameError = StickerHelper.renameStickerPack(context, packFolderName);
                if (renameError != null) {
                    deleteRecursive(new File(StickerHelper.getStickerPackRootDir(context), packFolderName));
                    importSuccess = false;
                }
            }

            return importSuccess;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Strips the first prefixLength characters from each file path to form the entry name, and
     * recurses into subdirectories.
     */
    private static void addFilesToZip(ZipOutputStream zStream, File dir, int prefixLength) throws IOException {
        // Files are visited in listFiles order. Each file's timestamp is copied into its entry so
        // the extracted files keep their modification times.
        for (File aFile : dir.listFiles()) {
            if (!aFile.isDirectory()) {
                byte data[] = new byte[4096];
                int count;

                String path = aFile.getPath();
                String entryName = path.substring(prefixLength);

                FileInputStream fileIn = new FileInputStream(path);
                BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, 4096);
                ZipEntry anEntry = new ZipEntry(entryName);

                anEntry.setTime(aFile.lastModified());
                zStream.putNextEntry(anEntry);
                while ((count = bufferedIn.read(data, 0, 4096)) != -1) {
                    zStream.write(data, 0, count);
                }
                try {
                    zStream.closeEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // close
                bufferedIn.close();
            } else {
                // A subdirectory's entry is its own path below the cut, e.g. "id/sub/".
                ZipEntry anEntry = new ZipEntry(aFile.getPath().substring(prefixLength) + "/");
                anEntry.setTime(aFile.lastModified());
                zStream.putNextEntry(anEntry);
                // The same prefix length is passed down, so nested entries keep their whole path
                // below the cut, e.g. "id/sub/a.png".
                addFilesToZip(zStream, aFile, prefixLength);
            }
        }
    }
}
