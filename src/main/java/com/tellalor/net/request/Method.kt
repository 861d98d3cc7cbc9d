package com.tellalor.net.request

/** The HTTP method of a request of the net module. */
enum class Method {
    GET,
    POST,
}
