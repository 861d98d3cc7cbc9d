/*
 * Asks the API to retry one asset by its audio id and stores the response in the repository for
 * that identity.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto

internal suspend fun UserAudioLibraryFragment.retryAsset(identity: UserAudioIdentity, asset: UserAudioAssetDto) {
    val repository = repository()
    val response = userAudioApi.value.retry(asset.audioId)
    // A failed update is rethrown to the caller.
    repository.updateAsset(identity, response).getOrThrow()
}
