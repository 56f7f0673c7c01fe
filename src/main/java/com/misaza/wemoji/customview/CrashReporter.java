package com.misaza.wemoji.customview;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReporter(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /** Makes this the default handler, in front of the one there was (once per process). */
    public static void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(current));
        }
    }

    /**
     * Also logs the tag to logcat before it is sent to Crashlytics.
     */
    public static void logException(String tag, Throwable exception) {
        Log.d("CUST_EX_HANDLER", tag);
        reportException(tag, exception);
    }
    public static void reportException(String tag, Throwable exception) {
        FirebaseCrashlytics.getInstance().log(tag);
        // With a null exception only the tag is logged as a breadcrumb.
        if (exception != null)
            FirebaseCrashlytics.getInstance().recordException(exception);
    }

    // Forwards uncaught exceptions to the crash report, then to the previous handler
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The thread name serves as the log tag.
        reportException(thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
