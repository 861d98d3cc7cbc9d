/*
 * Renames an asset on the server, stores the returned asset in the repository, then shows a
 * confirmation toast.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.utils.ToastUtils

internal suspend fun UserAudioLibraryFragment.renameAsset(identity: UserAudioIdentity, asset: UserAudioAssetDto, name: String) {
    // If the update fails, getOrThrow throws and no toast appears.
    repository().updateAsset(identity, api.rename(asset.audioId, name)).getOrThrow()
    ToastUtils.show(getString(R.string.user_audio_renamed))
}
