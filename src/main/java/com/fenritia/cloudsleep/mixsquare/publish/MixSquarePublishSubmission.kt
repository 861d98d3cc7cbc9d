package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.mixsquare.data.MixSquarePostRepository
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A published or updated post. */
data class MixSquarePublishResult(val postId: String, val post: MixSquarePostDto, val isEdit: Boolean)

/** Why a recipe with the user's own sounds can't be published. */
enum class UserAudioPublishFailure { NOT_READY, SIGNED_OUT }

/** Sends a form to the server: its own sounds checked first, then api/mix-square/publish or update. */
class MixSquarePublishSubmission(
    val repository: MixSquarePostRepository = MixSquarePostRepository(),
    resolver: AudioResolver = AudioResolver(),
) {
    private val authorizer = MixSquarePublishSubmissionAuthorizer(resolver)

    suspend fun submit(form: MixSquarePublishForm, customAssetId: String?): MixSquarePostDto {
        authorizer(form).getOrThrow()
        return publishForm(form, customAssetId)
    }
}

/** Runs one block at a time; a second caller waits for the first. */
class MixSquarePublishSingleFlight {
    private val mutex = Mutex()

    suspend fun <T> run(block: suspend () -> T): Result<T> = mutex.withLock { runCatching { block() } }
}

/**
 * One publish at a time: a custom cover is uploaded ([uploader]) before the form is sent
 * ([submitter]); a newer submission or [cancel] voids the one before.
 */
class MixSquarePublishSubmitCoordinator(
    val submitter: suspend (MixSquarePublishForm, String?) -> MixSquarePostDto,
    val uploader: suspend (MixSquarePublishCover.Custom, ByteArray?) -> String,
) {
    val singleFlight = MixSquarePublishSingleFlight()
    val generation = AtomicLong(0L)

    suspend fun submit(form: MixSquarePublishForm, coverBytes: ByteArray?): Result<MixSquarePublishResult> {
        val submitGeneration = generation.incrementAndGet()
        return runCatching { submitBlock(form, submitGeneration, coverBytes) }
    }

    fun cancel() {
        generation.incrementAndGet()
    }
}
