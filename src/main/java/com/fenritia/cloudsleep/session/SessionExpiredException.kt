package com.fenritia.cloudsleep.session

/**
 * Signals that the login session has expired.
 */
class SessionExpiredException(
    message: String = "登录已过期，请重新登录"
) : IllegalStateException(message)
