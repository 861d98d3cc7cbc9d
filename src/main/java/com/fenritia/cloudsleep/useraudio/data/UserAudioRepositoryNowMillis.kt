/*
 * Exposes System.currentTimeMillis as an object usable wherever a () -> Long clock is expected.
 */
package com.fenritia.cloudsleep.useraudio.data

internal object UserAudioRepositoryNowMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
