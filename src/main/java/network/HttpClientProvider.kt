package network

import com.fenritia.cloudsleep.session.SessionReadinessInterceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The one OkHttp client of the app's calls to its backend, made on first use; callers that need
 * other limits derive theirs with newBuilder(), which shares its pool. The tree also names it
 * network.HttpClientHolder and network.ReferralHttp; those callers point here.
 */
object HttpClientProvider {

    @JvmStatic
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(SessionReadinessInterceptor())
            .build()
    }
}
