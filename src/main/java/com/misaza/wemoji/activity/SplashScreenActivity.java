/*
 * Shows a splash screen, then opens MainActivity, but only when the app's package name matches a
 * Base64-encoded expected name; otherwise the screen closes at once. On a match, a background task
 * sets up Firebase Remote Config, waits 1.6 seconds, and then on the main thread launches
 * MainActivity and finishes the splash. onDestroy cancels that task so navigation does not happen
 * after the splash is gone.
 */
package com.misaza.wemoji.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import app.permission.PermissionCheck;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Stays null when the package check fails, which is why onDestroy null-checks it.
     */
    SplashLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.install();
        setContentView(R.layout.activity_splash_screen);
        if (!isOriApk()) {
            finish();
        } else {
            loadTask = new SplashLoadTask(this);
            loadTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With true, the sleep in doInBackground is interrupted, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so MainActivity is not started.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    // Only continue when running under the expected package name
    private boolean isOriApk() {
        String pn = new String(Base64.decode("Y29tLnBpY21heC53ZW1vamk=", Base64.DEFAULT), StandardCharsets.UTF_8);
        // Exact, case-sensitive comparison against the running app's package name.
        return pn.equals(getApplicationContext().getPackageName());
    }

    private static final class SplashLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak so the task does not keep a destroyed activity alive.
         */
        private WeakReference<SplashScreenActivity> activityRef;

        SplashLoadTask(SplashScreenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void fetchRemoteConfig() {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (!PermissionCheck.isGranted()) {
                // The 3600-second minimum fetch interval is set only when the permission check
                // fails; otherwise the library's default interval applies.
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();
                remoteConfig.setConfigSettingsAsync(configSettings);
            }

            // Bundled defaults give values before any fetch succeeds.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            // Not awaited, so the sleep below may end before fetched values are activated.
            remoteConfig.fetchAndActivate();
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchRemoteConfig();

            try {
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void i) {
            super.onPostExecute(i);
            // Finishing after starting MainActivity removes the splash from the back stack.
            Intent intent = new Intent(activityRef.get(), MainActivity.class);
            activityRef.get().startActivity(intent);
            activityRef.get().finish();
        }
    }

}
