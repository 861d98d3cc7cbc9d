/*
 * Routes back presses on the library fragment: visible guidance is dismissed first, otherwise
 * active uploads are cancelled; the callback starts disabled.
 */
package com.fenritia.cloudsleep.useraudio.ui

import androidx.activity.OnBackPressedCallback

class UserAudioLibraryFragmentBackPressedCallback(val fragment: UserAudioLibraryFragment) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        if (fragment.inviteeList?.showingGuidance == true) {
            fragment.dismissGuidance()
            return
        }
        fragment.cancelActiveUploads()
    }
}
