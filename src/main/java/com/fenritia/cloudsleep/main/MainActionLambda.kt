package com.fenritia.cloudsleep.main

import androidx.fragment.app.Fragment
import com.fenritia.cloudsleep.databinding.ActivityMainBinding

/**
 * Callbacks of [MainActivity] selected by [mode]:
 * 0 handles back on the audio setting view, any other value hides a fragment that is no longer current.
 */
class MainActionLambda(val target: Any, val activity: MainActivity, val mode: Int) : () -> Any {

    override fun invoke(): Any {
        when (mode) {
            // Always returns true, whether the dialog is shown or the view is closed.
            0 -> {
                val binding = target as ActivityMainBinding
                val settingView = binding.customAudioSettingView
                if (settingView.isShowing && settingView.checkForChanges()) {
                    activity.showSaveAudioSettingDialog()
                } else {
                    binding.customAudioSettingView.hide()
                }
                return true
            }
            else -> {
                val fragment = target as Fragment
                if (fragment.isAdded) {
                    // The current fragment is never hidden. Alpha is reset to 1 after hiding, so
                    // the fragment is fully opaque when shown again.
                    if (fragment != activity.currentFragment) {
                        activity.supportFragmentManager.beginTransaction().hide(fragment).commitNowAllowingStateLoss()
                        fragment.view?.alpha = 1.0f
                    }
                }
                return Unit
            }
        }
    }
}
