package playback

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayInfo
import com.fenritia.cloudsleep.mixsquare.domain.toPlayInfo

/** Binds a post's play access to the post and the viewer that asked for it. */
object MixSquareGuard {
    fun applyOwner(post: MixSquarePostDto, ownerId: String, access: MixSquarePlayInfo): MixSquarePlayInfo =
        post.toPlayInfo(ownerId, access)
}
