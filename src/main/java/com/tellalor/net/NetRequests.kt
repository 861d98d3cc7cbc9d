package com.tellalor.net

import com.tellalor.net.exception.ConvertException
import com.tellalor.net.exception.NetException
import com.tellalor.net.internal.NetDeferred
import com.tellalor.net.request.Method
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import netconfig.NetConfig
import netconvert.converter
import netrequest.RequestBuilder
import netrequest.setKType
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/** GETs [path] on the IO dispatcher; await gives the answer as [T] (String or okhttp3.Response). */
inline fun <reified T> CoroutineScope.Get(
    path: String,
    tag: Any? = null,
    noinline block: (RequestBuilder.() -> Unit)? = null,
): NetDeferred<T> = request(Method.GET, path, tag, typeOf<T>(), block)

/** POSTs to [path] on the IO dispatcher; await gives the answer as [T] (String or okhttp3.Response). */
inline fun <reified T> CoroutineScope.Post(
    path: String,
    tag: Any? = null,
    noinline block: (RequestBuilder.() -> Unit)? = null,
): NetDeferred<T> = request(Method.POST, path, tag, typeOf<T>(), block)

@PublishedApi
@OptIn(ExperimentalStdlibApi::class)
internal fun <T> CoroutineScope.request(
    method: Method,
    path: String,
    tag: Any?,
    type: KType,
    block: (RequestBuilder.() -> Unit)?,
): NetDeferred<T> {
    // SupervisorJob: a failed request does not cancel this scope; the failure reaches the caller
    // through await.
    val deferred = async(Dispatchers.IO + SupervisorJob()) {
        val builder = RequestBuilder().apply {
            method(method)
            url(path)
            timeout(coroutineContext[Job])
            tag(tag)
            block?.invoke(this)
            // The global interceptor runs after the caller's block, so it sees the caller's settings.
            NetConfig.interceptor?.intercept(this)
        }
        builder.okHttpRequest.setKType(type)
        // execute blocks this IO thread; cancelling the job cancels the call (RequestBuilder.timeout).
        val response = builder.client.newCall(builder.buildOkHttpRequest()).execute()
        try {
            @Suppress("UNCHECKED_CAST")
            response.request.converter().convert(type.javaType, response) as T
        } catch (e: CancellationException) {
            throw e
        } catch (e: NetException) {
            throw e
        } catch (e: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", e)
        }
    }
    return NetDeferred(deferred)
}
