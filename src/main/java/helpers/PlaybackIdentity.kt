/*
 * Playback and colour helpers: match a session identity against the current item in a given
 * transport state, and build or re-alpha ARGB colour ints.
 */
package helpers

import android.graphics.Color
import com.fenritia.cloudsleep.playback.session.PlaybackSessionSnapshot
import com.fenritia.cloudsleep.playback.session.PlaybackTransport
import kotlin.math.roundToInt

/** Whether the session [identity] is the one playing. */
fun isPlayingIdentity(snapshot: PlaybackSessionSnapshot, identity: String): Boolean =
    snapshot.current?.identity == identity && snapshot.transport == PlaybackTransport.PLAYING

/**
 * Like isPlayingIdentity, but true only while that identity is still preparing.
 */
fun isPreparingIdentity(snapshot: PlaybackSessionSnapshot, identity: String): Boolean =
    snapshot.current?.identity == identity && snapshot.transport == PlaybackTransport.PREPARING

/**
 * Always opaque: alpha is 255.
 */
fun rgbColor(red: Int, green: Int, blue: Int): Int = Color.rgb(red, green, blue)

/** [color] with the opacity [alpha] (0..1). */
fun withAlpha(alpha: Float, color: Int): Int = (color and 0x00FFFFFF) or ((alpha.coerceIn(0f, 1f) * 255).roundToInt() shl 24)
