/*
 * Stand-in for Tencent Bugly's crash reporting (com.tencent.bugly:crashreport). The served SDK
 * uploads to its own servers as soon as it starts, which no run here may reach, so this
 * replacement keeps the one call the app makes: it notes that reporting was set up, and from then
 * on prints uncaught exceptions to the log before the default handler runs.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public final class CrashReport {
    private static boolean initialized;

    private CrashReport() {
    }

    public static synchronized void initCrashReport(Context context, String appId, boolean debugMode) {
        if (initialized) {
            return;
        }
        initialized = true;
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e("CrashReport", "uncaught exception in " + thread.getName(), error);
            if (next != null) {
                next.uncaughtException(thread, error);
            }
        });
    }
}
