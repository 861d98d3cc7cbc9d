/*
 * Sends the report request to api.report, whose envelope holds an untyped map.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.reportRequest(request: MixSquareReportRequestDto): retrofit2.Response<MixSquareEnvelope<Map<String, Any>>> {
    return api.report(request)
}
