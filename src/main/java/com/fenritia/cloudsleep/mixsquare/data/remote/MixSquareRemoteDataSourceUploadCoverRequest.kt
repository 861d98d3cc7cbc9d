package com.fenritia.cloudsleep.mixsquare.data.remote

import okhttp3.MultipartBody

// Cover uploads go through the separate upload API instance.
internal suspend fun MixSquareRemoteDataSource.uploadCoverRequest(cover: MultipartBody.Part): retrofit2.Response<MixSquareEnvelope<MixSquareCoverUploadResponseDto>> {
    // The part is passed through unchanged; nothing here builds or checks it.
    return uploadApi.uploadCover(cover)
}
