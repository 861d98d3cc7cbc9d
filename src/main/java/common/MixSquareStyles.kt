package common

import com.fenritia.cloudsleep.useraudio.data.UserAudioContent
import com.fenritia.cloudsleep.useraudio.ui.UserAudioLibraryContentState

/** What the "my audio" tab shows for a state of the user's audio. */
object MixSquareStyles {
    /** [pendingUploads] rows in the outbox keep an account with no audio yet out of EMPTY. */
    fun toContentState(state: UserAudioContent, pendingUploads: Int): UserAudioLibraryContentState = when {
        state.owner == null -> UserAudioLibraryContentState.LOGIN_REQUIRED
        state.state == null && state.failed -> UserAudioLibraryContentState.ERROR
        state.state == null -> UserAudioLibraryContentState.LOADING
        state.state.items.isEmpty() && pendingUploads == 0 -> UserAudioLibraryContentState.EMPTY
        else -> UserAudioLibraryContentState.CONTENT
    }
}
