/*
 * Wraps an id and a new display name into one body for the rename endpoint; the raw Response
 * returns the asset.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import retrofit2.Response

suspend fun UserAudioRemoteDataSource.renameRequest(
    audioId: String,
    displayName: String,
): Response<UserAudioEnvelope<UserAudioAssetDto>> {
    return retrofitApi.rename(
        UserAudioRenameRequestDto(
            audioId = audioId,
            displayName = displayName,
        ),
    )
}
