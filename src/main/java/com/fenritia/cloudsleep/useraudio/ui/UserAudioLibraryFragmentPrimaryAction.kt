/*
 * Bound zero-argument function that runs the fragment's primary action, choosing login, upload
 * entry or clearing the busy indicator from the content state derived from the repository's
 * current value.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.useraudio.data.UserAudioContent
import common.MixSquareStyles
import common.MixSquareText
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UserAudioLibraryFragmentPrimaryAction(receiver: Any) : FunctionReferenceImpl(0, receiver, UserAudioLibraryFragment::class.java, "onPrimaryAction", "onPrimaryAction()V", 0), () -> Any? {
    override fun invoke() {
        val fragment = this.receiver as UserAudioLibraryFragment
        // While content is hidden the action is ignored, so no login or upload flow starts.
        if (!fragment.isContentVisible()) {
            return
        }
        // Any state other than the three handled below does nothing.
        when (MixSquareStyles.toContentState(fragment.repository().state.value, 0)) {
            UserAudioLibraryContentState.LOGIN_REQUIRED -> fragment.loginLauncher.launch(
                MixSquareText.loginIntent(fragment.requireContext())
            )

            UserAudioLibraryContentState.EMPTY -> {
                // If the value is not UserAudioContent, the action stops silently even though the
                // state reads as EMPTY.
                val content = fragment.repository().state.value as? UserAudioContent ?: return
                // With upload entry unavailable, only the busy indicator is cleared.
                if (UserAudioLibraryFragment.uploadEntryState(content) == UserAudioUploadEntryState.UNAVAILABLE) {
                    fragment.setRefreshing(busy = false)
                } else {
                    fragment.handleUploadEntryAction()
                }
            }

            UserAudioLibraryContentState.ERROR -> fragment.setRefreshing(busy = false)
            else -> Unit
        }
    }
}
