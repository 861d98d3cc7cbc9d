/*
 * BRANCH SCAFFOLD (branch "play" only; not a stand-in, not for main). The real class is in src/main/java and
 * waits for the work of other branches (main screen, database); until then the playback code needs these members
 * to build and run its tests. Delete this file when those branches are merged.
 */
package com.fenritia.cloudsleep.main.sounds

import com.fenritia.cloudsleep.models.AudioItemBean

class SoundsPresenter {
    fun findAudioItem(audioId: Int): AudioItemBean? = null
}
