package com.fenritia.cloudsleep.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.TextView
import com.tencent.mmkv.MMKV
import functions.VoidCallback
import java.util.Locale

/**
 * The app's key-value settings (one MMKV store, set up by App) and the small view effects that
 * read them: the countdown text and the cross-fade between two views.
 */
class ViewEffectsHelper {

    companion object {
        /** Set by App.onCreate once MMKV is initialized. */
        @JvmField
        var mmkv: MMKV? = null

        @JvmStatic
        val defaultMMKV: MMKV
            get() = mmkv ?: MMKV.defaultMMKV().also { mmkv = it }

        @JvmStatic
        fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean =
            defaultMMKV.decodeBool(key, defaultValue)

        /** The countdown length last chosen (CountdownManager stores it); 0 when none was set. */
        @JvmStatic
        fun getCountdownTotalMillis(): Long = defaultMMKV.decodeLong("countdown_total_millis", 0L)

        /** Shows a remaining time as mm:ss, or h:mm:ss from one hour up. */
        @JvmStatic
        fun showRemainingTime(view: TextView, remainingMillis: Long) {
            val totalSeconds = (remainingMillis.coerceAtLeast(0L) + 999L) / 1000L
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            view.text = if (hours > 0) {
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format(Locale.US, "%02d:%02d", minutes, seconds)
            }
        }

        /** Fades [from] out and [to] in over [durationMillis], then hides [from] and calls [onEnd]. */
        @JvmStatic
        fun crossFadeViews(from: View, to: View, durationMillis: Long, onEnd: VoidCallback) {
            to.alpha = 0f
            to.visibility = View.VISIBLE
            to.animate().alpha(1f).setDuration(durationMillis).setListener(null)
            from.animate().alpha(0f).setDuration(durationMillis).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    from.visibility = View.GONE
                    onEnd()
                }
            })
        }
    }
}
