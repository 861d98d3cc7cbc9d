/*
 * Clears the stored playback snapshot and all SOUNDS selection, data and state, so the next
 * account starts with empty sounds playback.
 */
package com.fenritia.cloudsleep.session

import com.fenritia.cloudsleep.utils.UserSession

internal class ClearSoundsPlaybackForAccountChange : Function0<Unit> {
    override fun invoke() {
        UserSession.remove("playback_session_snapshot_v1")
        UserSession.saveGroupSelection("SOUNDS", emptySet())
        UserSession.saveGroupData("SOUNDS", emptyMap())
        UserSession.saveGroupState("SOUNDS", emptyMap())
        // Last-active and title keys are removed only when SOUNDS was active, so another group's
        // resume information survives.
        if (UserSession.activeGroup() == "SOUNDS") {
            UserSession.remove("key_last_active_group")
            UserSession.remove("key_last_play_audio_title")
            UserSession.remove("key_widget_audio_title")
        }
    }
}
