/*
 * Builds and runs a blocking POST and returns its converted Response. The builder is given the
 * method, URL, a timeout tied to the caller's Job, the tag, the caller's block and then the global
 * interceptor, in that order. The OkHttp call runs synchronously with execute(). Its response goes
 * through the request's converter. Cancellation and NetException pass through unchanged, and any
 * other converter failure is wrapped in a ConvertException that carries the response.
 */
package com.fenritia.cloudsleep.profile

import com.tellalor.net.exception.ConvertException
import com.tellalor.net.exception.NetException
import com.tellalor.net.request.Method
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import netconfig.NetConfig
import netconvert.converter
import netrequest.RequestBuilder
import netrequest.setKType
import okhttp3.Response

/** POST 请求 — 用 whale-net 构建 OkHttp Request，用 .execute() 同步执行在 IO 线程 */
@OptIn(ExperimentalStdlibApi::class)
internal suspend fun CoroutineScope.postRequest(
    path: String,
    tag: Any?,
    block: (RequestBuilder.() -> Unit)?
): Response {
    // Fails fast if the scope is already cancelled. There is no further cancellation check around
    // the blocking execute() call.
    coroutineContext.ensureActive()
    val builder = RequestBuilder().apply {
        this.method(Method.POST)
        this.url(path)
        this.timeout(coroutineContext[Job])
        this.tag(tag)
        // The interceptor runs after the caller's block, so it sees the headers and body set
        // there.
        block?.invoke(this)
        NetConfig.interceptor?.intercept(this)
    }
    // Records Response as the expected result type on the request; convert below is asked for that
    // same type.
    builder.okHttpRequest.setKType(typeOf<Response>())
    val click = builder.buildOkHttpRequest()
    val response = builder.client
        .newCall(click)
        .execute()
    try {
        val ssResponse = response.request.converter()
            .convert(typeOf<Response>().javaType, response) as Response
        return ssResponse
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        throw ConvertException(
            response,
            "An unexpected error occurred in the converter",
            e
        )
    }
}
