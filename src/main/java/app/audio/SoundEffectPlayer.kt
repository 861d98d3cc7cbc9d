/*
 * Holds an Android SoundPool together with mutable stream id and volume fields.
 */
package app.audio

import android.media.SoundPool

class SoundEffectPlayer {
    @JvmField
    var streamId: Int = 0

    @JvmField
    var volume: Float = 0f

    @JvmField
    val soundPool: SoundPool

    init {
        soundPool = SoundPool.Builder().build()
    }

}
