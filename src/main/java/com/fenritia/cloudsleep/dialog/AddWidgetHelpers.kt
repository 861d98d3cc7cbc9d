package com.fenritia.cloudsleep.dialog

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.widget.AudioWidgetProvider

/** Counts taps on the add-widget buttons (written to the log: analytics is not part of this build). */
object AddWidgetButtonLogHelper {
    const val PAGE_MAIN = "main"

    fun log(context: Context, page: String, source: String) {
        Log.i("AddWidgetButton", "${context.packageName}: page=$page source=$source")
    }
}

/** Asks the launcher to pin the audio widget; where it can't, tells the user how to add it. */
object AddWidgetGuideManager {
    fun showGuide(activity: FragmentActivity) {
        val manager = AppWidgetManager.getInstance(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported) {
            manager.requestPinAppWidget(ComponentName(activity, AudioWidgetProvider::class.java), null, null)
        } else {
            ToastUtils.show(activity, activity.getString(R.string.add_widget_guide))
        }
    }
}

/**
 * The splash before the main screen. Stand-in: the ad service is not part of this build, so the splash
 * shows no ad; it keeps whether the main screen should start playing when it opens.
 */
object MainSplashAdHelper {
    const val FIXED_SPLASH_DURATION_MILLIS = 1500L
    var autoPlayOnNextMain = false
        private set

    fun setAutoPlayOnNextMain(value: Boolean) {
        autoPlayOnNextMain = value
    }
}

/** Shows a dialog once under its tag. */
object DialogHelper {
    const val TAG_SPLASH_LOADING = "SplashLoadingDialog"

    fun isDialogShown(fm: FragmentManager, tag: String): Boolean = fm.findFragmentByTag(tag) != null

    fun showNamedDialog(fm: FragmentManager, tag: String, create: () -> DialogFragment) {
        if (!isDialogShown(fm, tag)) create().show(fm, tag)
    }
}

/** An activity that starts another as `start { activityClass = X::class.java }`. */
abstract class BaseActivity : AppCompatActivity() {
    class StartRequest {
        var activityClass: Class<*>? = null
    }

    fun start(block: StartRequest.() -> Unit) {
        StartRequest().apply(block).activityClass?.let { startActivity(Intent(this, it)) }
    }
}
