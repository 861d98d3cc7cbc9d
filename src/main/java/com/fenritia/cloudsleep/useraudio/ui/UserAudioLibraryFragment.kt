package com.fenritia.cloudsleep.useraudio.ui

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/**
 * The "my audio" tab of the sound library and the sleep sound picker: the signed-in account's own
 * audio, its upload entry and uploads.
 */
class UserAudioLibraryFragment : Fragment() {
    /** Whether the tab is the one shown; the hosts set it as they select and leave the tab. */
    var visibleToUser = false
    var isVisibleToUser: Boolean
        @JvmName("isShownToUser") get() = visibleToUser
        @JvmName("setShownToUser") set(value) { visibleToUser = value }

    var uploadEntryAdapter: UserAudioUploadEntryAdapter? = null
    val selectionAdapter: UserAudioUploadEntryAdapter? get() = uploadEntryAdapter

    var backPressedCallback: OnBackPressedCallback? = null
    val backCallback: OnBackPressedCallback? get() = backPressedCallback

    /** Shown when this fragment and each parent is shown. */
    fun resolveVisibleToUser(): Boolean {
        var fragment: Fragment? = this
        while (fragment != null) {
            if (fragment.isHidden) return false
            fragment = fragment.parentFragment
        }
        return isResumed
    }

    fun onTabSelected() {
        visibleToUser = true
        uploadEntryAdapter?.setAnimationsEnabled(true)
        refresh(false)
    }

    fun onRefreshRequested() = onTabSelected()

    fun refresh(force: Boolean) = Unit

    companion object {
        @JvmStatic
        fun newInstance() = UserAudioLibraryFragment()
    }
}
