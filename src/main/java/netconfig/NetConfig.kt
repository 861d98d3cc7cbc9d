package netconfig

import netrequest.RequestBuilder

/** Settings of every request of the net module. */
object NetConfig {

    /** Runs on each request after the caller's block, so it sees and may change what the caller set; none by default. */
    @Volatile
    var interceptor: RequestInterceptor? = null
}

/** Changes a request before it is built; see [NetConfig.interceptor]. */
fun interface RequestInterceptor {
    fun intercept(request: RequestBuilder)
}
