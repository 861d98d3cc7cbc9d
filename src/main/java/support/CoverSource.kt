package support

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto

/** Where a post's cover comes from: an uploaded or default cover image's url. */
data class CoverSource(val type: String, val value: String) {
    /** What Glide loads. */
    fun toModel(): Any = value
}

/** The post's cover: its cover image's url, else coverImageUrl; null when it has none. */
fun resolveCoverImage(post: MixSquarePostDto): CoverSource? {
    val image = post.coverImage
    return when {
        image != null && image.url.isNotBlank() ->
            CoverSource(if (image.uploadId != null) "upload" else "default", image.url.trim())
        post.coverImageUrl.isNotBlank() -> CoverSource("url", post.coverImageUrl.trim())
        else -> null
    }
}

/** 90000 ms as "01:30". */
fun formatDuration(millis: Long): String {
    val seconds = (millis.coerceAtLeast(0L) + 999L) / 1000L
    return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
}
