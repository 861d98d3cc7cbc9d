/*
 * Carries a typed publish failure as an IllegalStateException whose message is that failure's
 * name.
 */
package com.fenritia.cloudsleep.mixsquare.publish

class UserAudioPublishException(
    val failure: UserAudioPublishFailure,
) : IllegalStateException(failure.name)
