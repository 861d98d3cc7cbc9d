package com.fenritia.cloudsleep.network.error

/** What went wrong with a call to the backend, as far as the app tells failures apart. */
enum class ApiErrorKind {
    /** No answer: no connection, the host not found, the connection dropped. */
    NETWORK,

    /** The call took too long. */
    TIMEOUT,

    /** HTTP 401 or an expired session: the user has to sign in again. */
    UNAUTHORIZED,

    /** The server failed (HTTP 5xx). */
    SERVER,

    /** The server refused the request with an error code of its own. */
    BUSINESS,

    /** Anything else. */
    UNKNOWN,
}
