package com.fenritia.cloudsleep.mixsquare.domain

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.playback.session.MixPlaybackRequest
import com.fenritia.cloudsleep.playback.session.MixPlaybackTrack
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.playback.session.PlaybackKind
import java.util.concurrent.atomic.AtomicLong

/** The detail screen's colours, taken from a post's cover: top, body and bottom gradients. */
data class MixSquareDetailPalette(
    val topStart: Int,
    val topEnd: Int,
    val base: Int,
    val baseMiddle: Int,
    val baseEnd: Int,
    val bottomStart: Int,
    val bottomMiddle: Int,
    val bottomEnd: Int,
) {
    companion object {
        val DEFAULT = MixSquareDetailPalette(
            0x00182A4A, 0xE6182A4A.toInt(), 0xFF182A4A.toInt(), 0xFF0F1C33.toInt(), 0xFF070D18.toInt(),
            0x000F1C33, 0xF00F1C33.toInt(), 0xFF070D18.toInt(),
        )
    }
}

/** The palettes already taken from covers, by post id (the [maxKeys] most recently used). */
internal class MixSquareDetailPaletteCache(val maxKeys: Int) {
    val palettes = MixSquareDetailPaletteLruMap(16, this)
}

internal object MixSquarePalettes {
    val cache = MixSquareDetailPaletteCache(32)
}

/** One colour cell of a cover's histogram: summed channels and the pixel count. */
class ColorBucket(var red: Long = 0L, var green: Long = 0L, var blue: Long = 0L, var count: Long = 0L)

/** Most pixels first. */
class ColorBucketComparator : Comparator<ColorBucket> {
    override fun compare(a: ColorBucket, b: ColorBucket): Int = b.count.compareTo(a.count)
}

/** Moves on when the viewer's access changes (sign-in, membership), so screens ask again. */
object MixSquareAccessVersion {
    val counter = AtomicLong(0L)
}

enum class MixSquareDetailPlaybackMode { PREVIEW, FULL }

enum class MixSquareDetailPlaybackTransport { PREPARING, PLAYING, PAUSED, IDLE }

/** The post's recipe as one square session ("square:<postId>"), less the sounds the server can't give. */
fun buildFullPlaybackRequest(post: MixSquarePostDto, requestedAt: Long): MixPlaybackRequest {
    val postId = post.postId.trim()
    require(postId.isNotEmpty() && requestedAt >= 0L) { "postId must not be blank" }
    val unavailable = post.unavailableAudioIds.toSet()
    val tracks = post.recipe.filter { it.audioId !in unavailable && !it.iconSrc.isNullOrBlank() }
        .mapIndexed { index, item ->
            // The service numbers its tracks: a sound without a numeric id takes its place in the recipe.
            val id = item.audioId.takeIf { it.toIntOrNull() != null } ?: (index + 1).toString()
            val audio = item.toAudioItem(postId)
            MixPlaybackTrack(id, audio.appUri, item.volume.coerceIn(0f, 1f), audio.takeUnless { it.appUri.startsWith("audio/") })
        }
    require(tracks.isNotEmpty()) { "no playable sound" }
    return MixPlaybackRequest("square:$postId", PlaybackKind.SQUARE, tracks)
}

/**
 * A recipe sound as a catalogue item: a sound the app ships plays its asset (`audio/<icon key>.wav`);
 * a member-only one is kept on the server and downloaded into the remote audio cache.
 */
fun MixSquareRecipeItemDto.toAudioItem(postId: String): AudioItemBean = AudioItemBean(
    name = audioName,
    iconSrc = iconSrc.orEmpty(),
    appUri = if (accessType.equals("MEMBER", ignoreCase = true)) "" else "audio/$iconSrc.wav",
    audioId = audioId.toIntOrNull() ?: 0,
).also {
    it.originType = originType
    it.assetVersion = assetVersion
    it.postId = postId
}

/** 999 as is, then 1.2k / 3.4w style counts. */
fun formatMixSquareCount(count: Long): String = when {
    count < 1_000L -> count.coerceAtLeast(0L).toString()
    count < 9_950L -> String.format(java.util.Locale.US, "%.1fk", count / 1_000.0).replace(".0k", "k")
    else -> String.format(java.util.Locale.US, "%.1fw", count / 10_000.0).replace(".0w", "w")
}

/** The forms the server writes publishedAt in (UTC). */
val publishedAtPatterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")

