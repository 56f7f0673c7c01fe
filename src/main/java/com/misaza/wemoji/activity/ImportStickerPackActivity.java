/*
 * Imports a sticker pack file that arrives as the data Uri of the launching Intent. onCreate
 * prepares a progress dialog and asks the user to confirm. On yes, the write-storage permission is
 * checked with request code 7: the import starts at once, or onRequestPermissionsResult starts it
 * after the grant. StickerPackImportTask checks the file name's extension and hands the stream to
 * StickerPackArchiver off the main thread. On success it opens MainActivity with EntryActivity
 * above it; otherwise an error dialog closes the activity.
 */
package com.misaza.wemoji.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.misaza.wemoji.R;

import app.stickers.AppUtils;
import app.stickers.StickerPackArchiver;

import java.io.InputStream;

public class ImportStickerPackActivity extends AppCompatActivity {

    /**
     * Created in onCreate, shown by the task's onPreExecute, and dismissed after the result or
     * before the error dialog, so onCreate must run before either path.
     */
    private ProgressDialog progressDialog;

    private void startImport() {
        // Reads the Uri from the launching Intent on every call, so a call after a permission
        // grant imports the same file; a null data Uri reaches the task and is rejected there.
        new StickerPackImportTask().execute(getIntent().getData());
    }

    private void showImportConfirmation() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.confirm_to_import_sticker_pack)
        .setCancelable(false)
        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();

                // When this returns false, the import is left to onRequestPermissionsResult, which
                // starts it for request code 7 once every result is granted.
                if(AppUtils.checkWriteStoragePermission(ImportStickerPackActivity.this, 7)) {
                    startImport();
                }
            }
        })
        .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                // Cancelling closes the activity without importing anything.
                finish();
            }
        })
        .create()
        .show();
    }

    private void showErrorAndExit(String error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        new AlertDialog.Builder(this)
        .setMessage(error)
        .setCancelable(false)
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                finish();
            }
        })
        .create()
        .show();
    }

    /**
     * Uses the content resolver's display name for content Uris and otherwise the last path
     * segment; a path such as /docs/name.ext gives name.ext, and a path without a slash is
     * returned whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Reached for non-content schemes, or when the query found no row or a null name.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_sticker_pack);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_importing_sticker_pack));

        showImportConfirmation();
    }

    class StickerPackImportTask extends AsyncTask<Uri, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            try {
                // Waits about one second before validating; an interruption only prints the stack
                // trace and validation still runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only the first Uri passed to execute is checked.
            return isValidStickerPackFile(uris[0]);
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (isValid) {
                Toast.makeText(ImportStickerPackActivity.this, R.string.success_import_sticker_pack, Toast.LENGTH_SHORT).show();
                Intent mainIntent = new Intent(ImportStickerPackActivity.this, MainActivity.class);
                Intent entryIntent = new Intent(ImportStickerPackActivity.this, EntryActivity.class);
                // MainActivity sits beneath EntryActivity in the new back stack, so leaving
                // EntryActivity lands on MainActivity.
                startActivities(new Intent[]{mainIntent, entryIntent});

                finish();
            } else {
                showErrorAndExit(getString(R.string.invalid_sticker_pack_file));
            }
        }

        private boolean isValidStickerPackFile(Uri uri) {
            if (uri == null) {
                return false;
            }

            String filename = getFileName(uri);
            // Both sides are lowercased, so NAME.EXT matches an .ext extension resource; a
            // mismatch is rejected before any stream is opened.
            if (!filename.toLowerCase().endsWith(getString(R.string.sharestickerpack_extension).toLowerCase())) {
                return false;
            }

            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                return StickerPackArchiver.importPack(ImportStickerPackActivity.this, inputStream);

            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array leaves the activity open with no toast.
        if (grantResults.length == 0) {
            return;
        }

        boolean granted = true;
        // A single denied permission makes the whole request count as refused.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();

            // Only request code 7, the code used after the confirmation dialog, restarts the
            // import.
            if (requestCode == 7) {
                startImport();
            }
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            // A denial closes the activity without importing.
            finish();
        }
    }
}
