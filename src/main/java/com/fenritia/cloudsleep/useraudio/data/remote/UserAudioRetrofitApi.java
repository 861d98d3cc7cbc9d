/*
 * Declares Retrofit suspend endpoints for a user's audio: a GET listing, an upload session
 * lifecycle and per-asset edits, each answered as a Response around a UserAudioEnvelope.
 * createUpload and refreshUpload both return a UserAudioUploadSessionDto. Completing, refreshing
 * and cancelling all take the same UserAudioSessionRequestDto. Completion, retry and rename each
 * return the resulting UserAudioAssetDto.
 */
package com.fenritia.cloudsleep.useraudio.data.remote;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import androidx.annotation.Keep;

import java.util.Map;

import kotlin.coroutines.Continuation;

import retrofit2.Response;

/**
 * Keeps the interface and its annotations through code shrinking, because Retrofit reads them by
 * reflection at runtime.
 */
@Keep
public interface UserAudioRetrofitApi {
    @GET("api/user-audio")
    Object list(Continuation<? super Response<UserAudioEnvelope<UserAudioListResponseDto>>> continuation);

    @POST("api/user-audio/uploads/create")
    Object createUpload(@Body UserAudioCreateUploadRequestDto userAudioCreateUploadRequestDto, Continuation<? super Response<UserAudioEnvelope<UserAudioUploadSessionDto>>> continuation);

    @POST("api/user-audio/uploads/complete")
    Object completeUpload(@Body UserAudioSessionRequestDto userAudioSessionRequestDto, Continuation<? super Response<UserAudioEnvelope<UserAudioAssetDto>>> continuation);

    @POST("api/user-audio/uploads/refresh")
    Object refreshUpload(@Body UserAudioSessionRequestDto userAudioSessionRequestDto, Continuation<? super Response<UserAudioEnvelope<UserAudioUploadSessionDto>>> continuation);

    @POST("api/user-audio/uploads/cancel")
    Object cancelUpload(@Body UserAudioSessionRequestDto userAudioSessionRequestDto, Continuation<? super Response<UserAudioEnvelope<Map<String, Object>>>> continuation);

    @POST("api/user-audio/retry")
    Object retry(@Body UserAudioAssetRequestDto userAudioAssetRequestDto, Continuation<? super Response<UserAudioEnvelope<UserAudioAssetDto>>> continuation);

    @POST("api/user-audio/rename")
    Object rename(@Body UserAudioRenameRequestDto userAudioRenameRequestDto, Continuation<? super Response<UserAudioEnvelope<UserAudioAssetDto>>> continuation);

    /**
     * Like cancelUpload, returns an untyped map payload rather than an asset.
     */
    @POST("api/user-audio/delete")
    Object delete(@Body UserAudioAssetRequestDto userAudioAssetRequestDto, Continuation<? super Response<UserAudioEnvelope<Map<String, Object>>>> continuation);
}
