package api

import appcontext.AppContextHolder
import com.fenritia.cloudsleep.R

/**
 * Where the app's backend lives. The base URL is a setting: the string resource api_base_url,
 * which the JVM system property [BASE_URL_PROPERTY] overrides (the launcher and the tests point it
 * at the local stand-in server). The tree also names this endpoint.BaseUrlProvider.
 */
object BaseUrlProvider {

    const val BASE_URL_PROPERTY = "cloudsleep.api.base_url"

    val baseUrl: String
        get() {
            val configured = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
                ?: AppContextHolder.context?.getString(R.string.api_base_url)
                ?: throw IllegalStateException("No API base URL: the application is not started")
            return configured.trimEnd('/')
        }

    /** The full URL of [path] ("/api/..." or "api/..."). */
    fun url(path: String): String = baseUrl + "/" + path.trimStart('/')
}
