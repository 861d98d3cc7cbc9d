package com.fenritia.cloudsleep;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import appcontext.AppContextHolder;

import app.asset.ChannelProvider;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.UMConfigure;
import com.tellalor.data.lifecycle.DatabaseLifecycleObserver;
import com.fenritia.cloudsleep.utils.CountdownManager;
import com.fenritia.cloudsleep.utils.SessionLifecycleObserver;
import com.fenritia.cloudsleep.utils.ViewEffectsHelper;

import java.util.ArrayList;

/**
 * Application class
 * 
 * Responsibilities:
 * - Initialize global resources
 * - Initialize third-party SDKs
 * - Set up crash reporting
 */
public final class App extends AppContextHolder {
    public static boolean initialized;
    public static boolean visible = true;
    /** True until the first auto-play of this process has run (MainStartupLambda). */
    public static boolean isColdStart = true;

    static {
        new ArrayList<>();
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // All of the setup below needs the shared instance. If it is null, only
        // CountdownManager.reset runs.
        AppContextHolder context = AppContextHolder.instance;
        if (context != null) {
            // Initialize MMKV
            MMKV.initialize(context);
            // MMKV.defaultMMKV needs MMKV.initialize to have run first, so these two lines must
            // keep this order.
            ViewEffectsHelper.mmkv = MMKV.defaultMMKV();

            // Initialize global context
            AppContextHolder.application = context;

            // Register DatabaseLifecycleObserver
            Lifecycle lifecycle = ProcessLifecycleOwner.Companion.get().getLifecycle();
            // The observer is tied to the process lifecycle, so it sees app-wide foreground and
            // background changes rather than per-activity ones.
            lifecycle.addObserver(new DatabaseLifecycleObserver());
            // Each return to the foreground lets SessionManager take in an account change.
            lifecycle.addObserver(new SessionLifecycleObserver());

            // Initialize data collection (Bugly and Umeng)
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);
            UMConfigure.preInit(context, "YOUR_UMENG_APP_KEY",
                    ChannelProvider.getChannel());
        }

        // Runs on every process start, whether or not the context was available.
        CountdownManager.reset();
    }
}
