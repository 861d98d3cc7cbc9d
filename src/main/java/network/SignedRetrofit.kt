package network

import api.BaseUrlProvider
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.coroutines.cancellation.CancellationException

/** [api] on Retrofit over the app's one client, each call carrying the signed-in account's token and the platform. */
fun <T> signedRetrofit(api: Class<T>): T {
    val client = HttpClientProvider.client.newBuilder().addInterceptor { chain ->
        val request = chain.request().newBuilder()
        UserSession.getAuthToken()?.let { request.header("Authorization", "Bearer $it") }
        chain.proceed(request.header("X-Platform", "android").build())
    }.build()
    return Retrofit.Builder().baseUrl(BaseUrlProvider.baseUrl + "/").client(client)
        .addConverterFactory(GsonConverterFactory.create()).build()
        .create(api)
}

/** What a server envelope carries: its code, its payload (data, or obj), its error code and message. */
class EnvelopeFields<T>(val code: Int, val payload: T?, val errorCode: String?, val msg: String?)

/**
 * [call]'s payload when the status and the envelope's code are 200 and a payload came; otherwise the mapped
 * error goes to [onError] with [path] (a 401 ends the session) and is thrown as [ApiFailureException].
 */
suspend fun <E, T> unwrapEnvelope(
    path: String,
    onError: (ApiError, String) -> Boolean,
    call: suspend () -> Response<E>,
    fields: (E) -> EnvelopeFields<T>,
): T {
    val response = try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw ApiFailureException(ApiErrorMapper.map(e))
    }
    val envelope = response.body()?.let(fields)
    val code = envelope?.code ?: response.code()
    val payload = envelope?.payload
    if (response.isSuccessful && code == 200 && payload != null) return payload
    val error = ApiErrorMapper.map(if (response.isSuccessful) code else response.code(), envelope?.errorCode, envelope?.msg)
    onError(error, path)
    throw ApiFailureException(error)
}
