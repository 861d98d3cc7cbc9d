package cover

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto

/** Where a post's cover image is fetched from: its uploaded image, else its cover URL; none without either. */
object CoverSourceResolver {
    class Source(private val value: String) {
        fun url(): String = value
    }

    fun resolve(post: MixSquarePostDto): Source? =
        (post.coverImage?.url?.takeIf { it.isNotBlank() } ?: post.coverImageUrl.takeIf { it.isNotBlank() })?.let(::Source)
}
