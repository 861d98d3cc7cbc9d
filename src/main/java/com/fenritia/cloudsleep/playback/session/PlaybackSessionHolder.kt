package com.fenritia.cloudsleep.playback.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whose sounds a session plays: the user's own mix, or a mix square post. */
enum class PlaybackKind { MIX, SQUARE }

enum class PlaybackTransport { IDLE, PREPARING, PLAYING, PAUSED }

enum class MixPlaybackCommandOutcome { STARTED, FAILED }

/** One playing source, e.g. identity "square:<postId>" of kind SQUARE. */
data class PlaybackSession(val identity: String, val kind: PlaybackKind)

/** The session on the playback service now ([current]) and what it does. */
data class PlaybackSessionSnapshot(
    val transport: PlaybackTransport = PlaybackTransport.IDLE,
    val current: PlaybackSession? = null,
)

/** The sessions the service holds: the main one and the one it gave way to. */
data class PlaybackSessionSlots(val primary: PlaybackSession?, val secondary: PlaybackSession?)

class PlaybackSessionManager {
    private val _state = MutableStateFlow(PlaybackSessionSnapshot())
    val state: StateFlow<PlaybackSessionSnapshot> = _state.asStateFlow()
    private var previous: PlaybackSession? = null

    fun currentSession() = PlaybackSessionSlots(_state.value.current, previous)

    @Synchronized
    fun update(transport: PlaybackTransport, session: PlaybackSession?) {
        val old = _state.value.current
        if (old != null && old != session) previous = old
        _state.value = PlaybackSessionSnapshot(transport, session)
    }

    @Synchronized
    fun reset() {
        previous = null
        _state.value = PlaybackSessionSnapshot()
    }

    companion object {
        /** The app's one session record ([PlaybackSessionHolder]), for screens that follow what plays. */
        val sessionState: StateFlow<PlaybackSessionSnapshot> get() = PlaybackSessionHolder.state
    }
}

/** The app's one playback session record, read by the screens that show what plays. */
object PlaybackSessionHolder {
    val sessionManager = PlaybackSessionManager()
    val state: StateFlow<PlaybackSessionSnapshot> get() = sessionManager.state

    fun current(): PlaybackSession? = state.value.current

    fun snapshot(): PlaybackSessionSnapshot = state.value
}
