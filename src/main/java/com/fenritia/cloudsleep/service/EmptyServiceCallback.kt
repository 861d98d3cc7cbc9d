/*
 * An AudioPlayerBridge whose setListener and prepare both do nothing.
 */
package com.fenritia.cloudsleep.service

/**
 * 空的服务回调实现
 */
class EmptyServiceCallback : AudioPlayerBridge {
    override fun setListener(service: AudioPlaybackObserver) {
        // no-op
    }

    override fun prepare() {
        // no-op
    }
}
