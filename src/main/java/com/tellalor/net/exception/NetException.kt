package com.tellalor.net.exception

/** A request of the net module failed on the app's side (not a network failure: no IOException). */
open class NetException(message: String?, cause: Throwable? = null) : Exception(message, cause)
