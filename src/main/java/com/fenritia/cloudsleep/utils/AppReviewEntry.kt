package com.fenritia.cloudsleep.utils

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.fenritia.cloudsleep.R
import java.util.Collections
import java.util.WeakHashMap

/** Screens whose start-up dialog is still being decided; scheduleAppUpdateNotes removes its own. */
internal val startupDialogFences: MutableSet<FragmentManager> = Collections.newSetFromMap(WeakHashMap())

/** Opens this app's page in a market to review it, as the settings' "rate" row does; a toast when none opens. */
internal fun FragmentActivity.openAppStoreReviewEntry() {
    if (!MarketLauncher.openMarketPage(this, "market://details?id=$packageName", null)) {
        ToastUtils.show(this, getString(R.string.no_market_found))
    }
}
