/*
 * Declares the Retrofit endpoints of the mix square feature, with one POST per operation on paths
 * relative to the client's base URL. Each method takes a Kotlin Continuation as its last
 * parameter, so Retrofit runs it as a suspend call. Each answer arrives as a Response wrapping a
 * MixSquareEnvelope around the typed payload, so callers can check the HTTP status and the
 * envelope before reading the data. The post-level calls share MixSquarePostIdRequestDto, and
 * publish and update share MixSquarePublishRequestDto.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.POST;

import java.util.Map;

import kotlin.coroutines.Continuation;

import okhttp3.MultipartBody;

import retrofit2.Response;

public interface MixSquareRetrofitApi {
    /**
     * Sends no body even though it is a POST, and the tags come back wrapped in a
     * MixSquareListPayload.
     */
    @POST("api/mix-square/tags")
    Object tags(Continuation<? super Response<MixSquareEnvelope<MixSquareListPayload<MixSquareTagDto>>>> continuation);

    @POST("api/mix-square/default-covers")
    Object defaultCovers(Continuation<? super Response<MixSquareEnvelope<MixSquareListPayload<MixSquareDefaultCoverDto>>>> continuation);

    /**
     * Multipart request that carries a single cover part, and the caller builds that
     * MultipartBody.Part with its own form name and media type.
     */
    @Multipart
    @POST("api/mix-square/cover/upload")
    Object uploadCover(@Part MultipartBody.Part part, Continuation<? super Response<MixSquareEnvelope<MixSquareCoverUploadResponseDto>>> continuation);

    @POST("api/mix-square/feed")
    Object feed(@Body MixSquareFeedRequestDto mixSquareFeedRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquareFeedResponseDto>>> continuation);

    @POST("api/mix-square/mine")
    Object mine(@Body MixSquareMineRequestDto mixSquareMineRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquareMineResponseDto>>> continuation);

    @POST("api/mix-square/detail")
    Object detail(@Body MixSquarePostIdRequestDto mixSquarePostIdRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquarePostDto>>> continuation);

    @POST("api/mix-square/publish")
    Object publish(@Body MixSquarePublishRequestDto mixSquarePublishRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquarePostDto>>> continuation);

    /**
     * Takes the same request type as publish, so both endpoints accept one body shape and both
     * return a MixSquarePostDto.
     */
    @POST("api/mix-square/update")
    Object update(@Body MixSquarePublishRequestDto mixSquarePublishRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquarePostDto>>> continuation);

    @POST("api/mix-square/republish")
    Object republish(@Body MixSquarePostIdRequestDto mixSquarePostIdRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquarePostDto>>> continuation);

    @POST("api/mix-square/play")
    Object play(@Body MixSquarePlayRequestDto mixSquarePlayRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquarePlayResponseDto>>> continuation);

    /**
     * Sends only a post id, unlike play, which sends a MixSquarePlayRequestDto.
     */
    @POST("api/mix-square/play-access")
    Object playAccess(@Body MixSquarePostIdRequestDto mixSquarePostIdRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquarePlayAccessResponseDto>>> continuation);

    @POST("api/mix-square/unpublish")
    Object unpublish(@Body MixSquarePostIdRequestDto mixSquarePostIdRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquarePostDto>>> continuation);

    /**
     * Reads the payload as an untyped String-to-Object map rather than a DTO, and report does the
     * same.
     */
    @POST("api/mix-square/delete")
    Object delete(@Body MixSquarePostIdRequestDto mixSquarePostIdRequestDto, Continuation<? super Response<MixSquareEnvelope<Map<String, Object>>>> continuation);

    @POST("api/mix-square/like")
    Object like(@Body MixSquareLikeRequestDto mixSquareLikeRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquareLikeResponseDto>>> continuation);

    @POST("api/mix-square/favorite")
    Object favorite(@Body MixSquareFavoriteRequestDto mixSquareFavoriteRequestDto, Continuation<? super Response<MixSquareEnvelope<MixSquareFavoriteResponseDto>>> continuation);

    @POST("api/mix-square/report")
    Object report(@Body MixSquareReportRequestDto mixSquareReportRequestDto, Continuation<? super Response<MixSquareEnvelope<Map<String, Object>>>> continuation);
}
