package com.fenritia.cloudsleep.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The loading splash shown before the main screen: after [fixedDuration] ms it reports that it has
 * finished and closes. Stand-in for the ad part: the ad service is not in this build, so
 * [isShowOpenAd] shows no ad.
 */
class SplashLoadingDialog(
    private val fixedDuration: Long = MainSplashAdHelper.FIXED_SPLASH_DURATION_MILLIS,
    val isShowOpenAd: Boolean = false,
) : DialogFragment() {

    private var onFinished: (() -> Unit)? = null

    fun setOnLoadingFinishListener(listener: () -> Unit) {
        onFinished = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            addView(ProgressBar(context), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        isCancelable = false
        lifecycleScope.launch {
            delay(fixedDuration)
            onFinished?.invoke()
            dismissAllowingStateLoss()
        }
    }
}
