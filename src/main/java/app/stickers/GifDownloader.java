/*
 * Downloads a URL with OkHttp into a temp file while a non-cancelable loading dialog is shown. The
 * request runs asynchronously, so the method returns at once. On success the file goes to the
 * callback. On a network error, a non-2xx response or a failed write, a toast is shown on the UI
 * thread and the callback is not called.
 */
package app.stickers;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GifDownloader {

    public interface FileCallback {
        void onFileReady(File file);
    }

    /**
     * The context must be an AppCompatActivity, since the failure paths cast it to post toasts.
     * fileCallback runs only on success, and it runs on OkHttp's callback thread.
     */
    public static void downloadGif(Context context, String url, FileCallback fileCallback) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        // The user cannot close the dialog, so each response path must dismiss it itself.
        progressDialog.setCancelable(false);
        progressDialog.show();
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ((AppCompatActivity) context).runOnUiThread(() -> Toast.makeText(context, R.string.failed_load_gif, Toast.LENGTH_SHORT).show());
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            // A URL with ".webp" anywhere, even in its query, gets a .webp file;
                            // every other URL gets .gif.
                            String extWithDot = url.contains(".webp") ? ".webp" : ".gif";
                            File gifFile = StickerHelper.getTempFile(context, AppUtils.getCurrentTimeSeconds(),  extWithDot);
                            try (FileOutputStream fos = new FileOutputStream(gifFile)) {
                                // The whole body is read into memory, then written in one call.
                                fos.write(response.body().bytes());
                                fos.close();
                                progressDialog.dismiss();
                                // Still on OkHttp's thread, so the receiver must switch to the UI
                                // thread for view work.
                                fileCallback.onFileReady(gifFile);
                            } catch (IOException e) {
                                // A failed write logs the error and shows a toast, and the
                                // callback is skipped.
                                CrashReporter.logException("failed to download image", e);
                                ((AppCompatActivity) context).runOnUiThread(() -> Toast.makeText(context, R.string.failed_load_gif, Toast.LENGTH_SHORT).show());
                            }
                            progressDialog.dismiss();
                        } else {
                            // Closes the response, since this branch never reads the body.
                            response.close();
                            ((AppCompatActivity) context).runOnUiThread(() -> Toast.makeText(context, R.string.failed_load_gif, Toast.LENGTH_SHORT).show());
                            progressDialog.dismiss();
                        }
                    }
                });
    }
}
