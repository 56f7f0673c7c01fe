package app.stickers;

import android.graphics.Movie;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.misaza.lib.alnemex.ui.gif_picker.AlneMexFragment;
import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AlneMexHelper {

    public interface MovieCallback {
        void onGifReady(Movie movie, File file);
    }

    /**
     * Returns null when the file is missing or Movie cannot decode the stream. The file is closed
     * once decoded.
     */
    public static Movie decodeMovie(File file) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file), 16 * 1024)) {
            // The mark lets the decoder reset to the start after reading up to 16 KB of header.
            is.mark(16 * 1024);
            return Movie.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void showAlneMex(@NonNull AppCompatActivity context, @NonNull FragmentManager fm, @NonNull MovieCallback movieCallback) {
        AlneMexFragment alneMexFragment = new AlneMexFragment();
        alneMexFragment.setOnGifSelectedListener(gif -> {
            // The downloader calls back on OkHttp's thread: the layer and the toast go to the UI thread.
            GifDownloader.downloadGif(context, gif.getOriUrl(), file -> context.runOnUiThread(() -> {
                Movie movie = decodeMovie(file);
                if (movie != null) {
                    movieCallback.onGifReady(movie, file);
                } else {
                    // failed
                    CrashReporter.logException("failed to load downloaded image", null);
                    Toast.makeText(context,  R.string.failed_load_gif, Toast.LENGTH_SHORT).show();

                }
            }));
        });
        alneMexFragment.show(fm);
    }
}
