/*
 * Stand-in for Umeng's analytics SDK (com.umeng.commonsdk), which no registry serves. It records
 * whether the app pre-initialized it (before consent) and initialized it (after), and sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean preInitialized;
    private static boolean initialized;

    private UMConfigure() {
    }

    /** Before the user's consent: collects nothing. */
    public static void preInit(Context context, String appKey, String channel) {
        preInitialized = true;
    }

    /** After the user's consent: analytics count as started. */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initialized = true;
    }

    public static boolean isPreInit() {
        return preInitialized;
    }

    public static boolean isInit() {
        return initialized;
    }
}
