package com.fenritia.cloudsleep.leaderboard

import okhttp3.Response

/** Close the response and return the (possibly empty) body string. */
fun Response.readBodySafely(): String = use { it.body?.string().orEmpty() }
