package netrequest

import com.google.gson.Gson
import com.tellalor.net.request.Method
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import network.HttpClientProvider
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KType

/**
 * One request of the net module, as its block describes it: everything but the method and body
 * goes straight into [okHttpRequest]; [buildOkHttpRequest] adds those two and builds it.
 */
class RequestBuilder {

    val okHttpRequest = Request.Builder()

    private var method = Method.GET
    private var body: RequestBody? = null

    /** The shared client of the app, which also cancels a call once the job of its request is cancelled. */
    val client: OkHttpClient
        get() = jobBoundClient

    fun method(method: Method) {
        this.method = method
    }

    fun url(url: String) {
        okHttpRequest.url(url)
    }

    /** Bounds the call by [job]: once the job is cancelled, the call is cancelled too. */
    fun timeout(job: Job?) {
        okHttpRequest.tag(Job::class.java, job)
    }

    fun tag(tag: Any?) {
        okHttpRequest.tag(tag)
    }

    /** Adds a header; one already of that name stays. */
    fun header(name: String, value: String) {
        okHttpRequest.addHeader(name, value)
    }

    /** Sets a header, in place of any of that name. */
    fun setHeader(name: String, value: String) {
        okHttpRequest.header(name, value)
    }

    fun body(body: RequestBody) {
        this.body = body
    }

    /** Sends [body] as JSON: a String as it is, a JSONObject or JSONArray as its text, anything else through Gson. */
    fun json(body: Any?) {
        val text = when (body) {
            is String -> body
            is JSONObject, is JSONArray -> body.toString()
            else -> Gson().toJson(body)
        }
        this.body = text.toRequestBody(JSON)
    }

    /** A form body (application/x-www-form-urlencoded) of the fields that [block] adds. */
    fun buildFormUrlEncodedBody(block: FormBody.Builder.() -> Unit): FormBody =
        FormBody.Builder().apply(block).build()

    fun FormBody.Builder.addData(name: String, value: String) {
        add(name, value)
    }

    /** The request; a POST without a body sends an empty one. */
    fun buildOkHttpRequest(): Request {
        val sent = body ?: if (method == Method.POST) ByteArray(0).toRequestBody() else null
        return okHttpRequest.method(method.name, sent).build()
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()

        val jobBoundClient: OkHttpClient by lazy {
            HttpClientProvider.client.newBuilder().addInterceptor(JobInterceptor).build()
        }
    }
}

/** Marks the request with the [type] its answer is to be converted to. */
fun Request.Builder.setKType(type: KType): Request.Builder = tag(KType::class.java, type)

/** Cancels the call of a request whose job (see [RequestBuilder.timeout]) is cancelled before the answer came. */
private object JobInterceptor : Interceptor {

    @OptIn(InternalCoroutinesApi::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val job = chain.request().tag(Job::class.java) ?: return chain.proceed(chain.request())
        // The job is only cancelling while this call blocks its coroutine, so it never completes
        // before the call returns: listen for the start of cancelling.
        val watch = job.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { chain.call().cancel() }
        try {
            return chain.proceed(chain.request())
        } finally {
            watch.dispose()
        }
    }
}
