/*
 * Picks the toast resource and its format arguments after a batch pick, reporting only the first
 * failure kind in a fixed order.
 */
package messages

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioClientConfigDto
import com.fenritia.cloudsleep.useraudio.selection.BatchSelectionResult

/** The toast after a pick that left files out: which limit they broke, or nothing when all were taken. */
object SelectionMessageBuilder {

    class Message(val messageRes: Int, val messageArgs: List<Any>)

    fun build(result: BatchSelectionResult?, config: UserAudioClientConfigDto): Message? {
        result ?: return null
        val accepted = result.selections.size
        return when {
            // Size and duration failures share one message; e.g. 2 too large and 1 too long under
            // a 50 MB, 10-minute config give args [3, 50, 10].
            result.tooLarge > 0 || result.tooLong > 0 -> Message(
                R.string.user_audio_selection_over_limit,
                listOf(result.tooLarge + result.tooLong, config.maxSourceSizeBytes / (1024 * 1024), config.maxSourceDurationMs / 60_000),
            )
            // Reached only with no size or length failures; it reports how many files were
            // accepted and how many went over the quota.
            result.overQuota > 0 -> Message(R.string.user_audio_selection_over_quota, listOf(accepted, result.overQuota))
            result.unreadable > 0 -> Message(R.string.user_audio_selection_unreadable, listOf(result.unreadable))
            else -> null
        }
    }
}
