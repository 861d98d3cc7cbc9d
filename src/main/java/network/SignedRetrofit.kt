package network

import api.BaseUrlProvider
import com.fenritia.cloudsleep.utils.UserSession
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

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
