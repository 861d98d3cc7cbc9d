package tracking

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayRequestDto

/**
 * The plays committed for one viewer and session generation: each play event is reported once
 * through [report]; [entries] (post id to play event id) is cleared when the viewer changes.
 */
class PlayReportTracker(private val report: (MixSquarePlayRequestDto) -> Unit) {
    var ownerId: String = ""
    var generation: Long = Long.MIN_VALUE
    val entries = LinkedHashMap<String, String>()

    fun commit(request: MixSquarePlayRequestDto) {
        if (entries[request.postId] == request.playEventId) return
        entries[request.postId] = request.playEventId
        report(request)
    }
}
