/*
 * Opens an app-store details page through an ACTION_VIEW intent, optionally pinned to one store
 * package. It reports success as true and every failure as false. marketSpecs lists, for each
 * store package, the URI templates to format with an app id.
 */
package com.fenritia.cloudsleep.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class MarketLauncher {
    public static final List<MarketOption> marketSpecs = CollectionsKt.listOf(new MarketOption("com.huawei.appmarket", CollectionsKt.listOf(new String[]{"appmarket://details?id=%s", "market://details?id=%s"})), new MarketOption("com.hihonor.appmarket", CollectionsKt.listOf(new String[]{"appmarket://details?id=%s", "market://details?id=%s"})), new MarketOption("com.xiaomi.market", CollectionsKt.listOf(new String[]{"mimarket://details?id=%s", "market://details?id=%s"})), new MarketOption("com.oppo.market", CollectionsKt.listOf(new String[]{"oppomarket://details?packagename=%s", "market://details?id=%s"})), new MarketOption("com.vivo.appstore", CollectionsKt.listOf(new String[]{"vivomarket://details?id=%s", "market://details?id=%s"})), new MarketOption("com.sec.android.app.samsungapps", CollectionsKt.listOf(new String[]{"samsungapps://ProductDetail/%s", "market://details?id=%s"})));

    public static boolean openMarketPage(Context context, String uri, String packageName) {
        // FLAG_ACTIVITY_NEW_TASK is needed when starting from a non-activity context.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // With a null package, any app that handles the URI may open it; otherwise only that store
        // package can.
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        try {
            // No matching activity returns false before startActivity, so nothing is launched and
            // nothing is thrown.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
