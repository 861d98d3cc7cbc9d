package outbox

/** The states of an upload outbox row (column `state`); [active] rows are still to be sent. */
object OutboxStates {
    const val QUEUED = "QUEUED"
    const val UPLOADING = "UPLOADING"
    const val UPLOADED = "UPLOADED"
    const val FAILED = "FAILED"
    const val CANCELLED = "CANCELLED"

    val active = listOf(QUEUED, UPLOADING)
}
