/*
 * Carries a save failure's response code and flags code 429 as rate limiting.
 */
package com.fenritia.cloudsleep.main.like

class MixSaveException(
    val responseCode: Int,
    message: String,
) : IllegalStateException(message) {
    val isRateLimited: Boolean get() = responseCode == 429
}
