/*
 * Deletes a user audio asset in this order: it marks the asset DELETING with a bumped revision,
 * calls the remote delete, removes the item from the library, deletes the local file and clears
 * local assets. If the repository update fails, the remote delete is never attempted.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.audio.AudioFileConfig
import com.fenritia.cloudsleep.audio.AudioFileWriter
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetStatus
import java.io.File

internal class ConfirmDeleteAction(
    private val fragment: UserAudioLibraryFragment,
    private val asset: UserAudioAssetDto,
    private val item: AudioItemBean,
) : suspend (UserAudioIdentity) -> Unit {
    override suspend fun invoke(identity: UserAudioIdentity) {
        fragment.repository.updateAsset(
            identity,
            asset.copy(
                status = UserAudioAssetStatus.DELETING,
                sourceRevision = (asset.sourceRevision ?: 0L) + 1L,
            ),
        ).getOrThrow()
        fragment.api.delete(asset.audioId)
        fragment.removeFromLibrary(item.audioKey())
        // File removal is best-effort: its errors are swallowed, so the local assets still get
        // cleared.
        runCatching {
            AudioFileWriter.deleteFile(
                File(fragment.requireContext().filesDir, "remote_audio"),
                item,
                AudioFileConfig.settings,
            )
        }
        fragment.repository.clearLocalAssets(identity).getOrThrow()
    }
}
