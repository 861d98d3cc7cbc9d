/*
 * Mixes several audio players, one per track id, and publishes the mix as state flows. addTrack
 * builds and loads a player, then records it in two maps: tracks holds the players and mixedTracks
 * holds the per-track settings that activeTracks republishes. Each player's volume is its track
 * volume multiplied by the global volume. Bulk calls (playAll, pauseAll, stopAll) set mixingState
 * and playingState directly, while single-track calls derive both from the players through
 * updateMixingState. Failures are caught and reported to listeners as onMixingError instead of
 * being thrown, and release ends the mixer by cancelling its scope.
 */
package com.fenritia.cloudsleep.player

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * 音频混合器 - 管理多轨音频混合
 *
 * 功能:
 * - 管理多个轨道
 * - 轨道音量控制
 * - 全局音量控制
 * - 轨道循环控制
 *
 * @param context Android上下文
 * @param scope 协程作用域
 */
class AudioMixer(
    private val context: Context,
    private val scope: CoroutineScope
) {

    /**
     * 轨道ID到播放器的映射
     */
    private val tracks = ConcurrentHashMap<String, AudioPlayer>()

    /**
     * 混合轨道信息映射
     */
    val mixedTracks = ConcurrentHashMap<String, MixedTrack>()

    /**
     * 事件监听器列表
     */
    val listeners = CopyOnWriteArrayList<MixerEventListener>()

    /**
     * Holds a snapshot of mixedTracks that changes only when updateTrackList runs, so writes made
     * straight to the public map stay hidden until then.
     */
    private val _trackListFlow = MutableStateFlow<List<MixedTrack>>(emptyList())
    val activeTracks: StateFlow<List<MixedTrack>> = _trackListFlow.asStateFlow()

    /**
     * 全局音量 (0-1)
     */
    private val _globalVolumeFlow = MutableStateFlow(1.0f)
    /**
     * setGlobalVolume keeps this within 0..1, and it multiplies into every player's volume.
     */
    val globalVolumeState: StateFlow<Float> = _globalVolumeFlow.asStateFlow()

    /**
     * 播放状态
     */
    private val _playingFlow = MutableStateFlow(false)
    val playingState: StateFlow<Boolean> = _playingFlow.asStateFlow()

    /**
     * 混合状态
     */
    private val _mixingStateFlow = MutableStateFlow(MixingState.IDLE)
    /**
     * Set directly by the bulk operations, and recomputed from the player states by
     * updateMixingState.
     */
    val mixingState: StateFlow<MixingState> = _mixingStateFlow.asStateFlow()

    /**
     * 添加轨道
     *
     * @param trackId 轨道ID
     * @param source 音频源
     * @return 是否成功
     */
    suspend fun addTrack(trackId: String, source: String): Boolean {
        return try {
            // A duplicate id lands in the catch below, so listeners get onMixingError, false is
            // returned, and the existing player stays untouched.
            if (tracks.containsKey(trackId)) {
                throw MixerException.TrackAlreadyExistsException(trackId)
            }

            // Each track gets its own player, built with the mixer's scope.
            val player = ExoPlayerAudioPlayer(context, scope)

            // 加载音频
            val loaded = player.loadAudio(source)

            // A failed load releases the new player and returns false, with nothing stored and no
            // listener called.
            if (!loaded) {
                player.release()
                return false
            }

            // 保存播放器
            tracks[trackId] = player

            // 保存混合轨道信息
            val mixedTrack = MixedTrack(
                trackId = trackId,
                assetPath = source,
                volume = 1.0f,
                isLooping = true,
                state = PlaybackState.READY
            )
            // The record starts at volume 1.0, so a later setGlobalVolume of 0.6 sets this player
            // to 1.0 × 0.6 = 0.6.
            mixedTracks[trackId] = mixedTrack

            // 监听播放器状态变化
            player.addListener(TrackEventListener(this, trackId))

            // 更新轨道列表
            updateTrackList()

            // Listeners hear about the track only after it is in both maps and in the published
            // list.
            listeners.forEach { it.onTrackAdded(trackId) }

            true

        } catch (e: Exception) {
            if (e !is MixerException) {
                MixerException.MixingException("Failed to add track: ${e.message}")
            }
            // Listeners receive the original exception, including the duplicate-id one.
            listeners.forEach { it.onMixingError(e) }
            false
        }
    }

    /**
     * 播放所有轨道
     */
    suspend fun playAll() {
        if (tracks.isEmpty()) {
            _playingFlow.value = false
            // No players but leftover records gives STOPPED, and no players and no records gives
            // IDLE.
            _mixingStateFlow.value = if (mixedTracks.isEmpty()) MixingState.IDLE else MixingState.STOPPED
            return
        }

        try {
            // Stays PREPARING until every fade below has finished.
            _mixingStateFlow.value = MixingState.PREPARING

            // One coroutine per player lets the fades run concurrently; awaitAll waits for every
            // one before the state becomes MIXING.
            val jobs = tracks.values.map { player ->
                scope.async {
                    player.fadeIn()
                }
            }

            // If any fade fails, awaitAll rethrows, and the catch sets ERROR instead of MIXING.
            jobs.awaitAll()

            _mixingStateFlow.value = MixingState.MIXING
            _playingFlow.value = true

        } catch (e: Exception) {
            MixerException.MixingException("Failed to play all tracks: ${e.message}")
            // This is the only place that sets ERROR.
            _mixingStateFlow.value = MixingState.ERROR
            listeners.forEach { it.onMixingError(e) }
        }
    }

    /**
     * 暂停/恢复所有轨道
     *
     * @param paused 是否暂停
     */
    suspend fun pauseAll(paused: Boolean = true) {
        try {
            // true fades each player out and false resumes it, each in its own coroutine in the
            // mixer's scope.
            val jobs = tracks.values.map { player ->
                if (paused) {
                    scope.launch { player.fadeOut() }
                } else {
                    scope.launch { player.resume() }
                }
            }

            jobs.joinAll()

            // The state follows the flag, not the players' reported states.
            _mixingStateFlow.value = if (paused) MixingState.PAUSED else MixingState.MIXING

            _playingFlow.value = !paused

        } catch (e: Exception) {
            MixerException.MixingException("Failed to pause all tracks: ${e.message}")
            listeners.forEach { it.onMixingError(e) }
        }
    }

    /**
     * 停止所有轨道
     */
    suspend fun stopAll() {
        try {
            // Every player is stopped concurrently, and STOPPED is set only after all of them
            // join.
            val jobs = tracks.values.map { player ->
                scope.launch {
                    player.stop()
                }
            }

            jobs.joinAll()

            _mixingStateFlow.value = MixingState.STOPPED
            _playingFlow.value = false

        } catch (e: Exception) {
            MixerException.MixingException("Failed to stop all tracks: ${e.message}")
            listeners.forEach { it.onMixingError(e) }
        }
    }

    /**
     * 播放单个轨道
     *
     * @param trackId 轨道ID
     * @return 是否成功
     */
    suspend fun playTrack(trackId: String): Boolean {
        return try {
            // An unknown id throws, which the catch turns into onMixingError and false.
            val player = tracks[trackId] ?: throw MixerException.TrackNotFoundException(trackId)
            player.fadeIn()
            // Unlike playAll, the mix state here comes from the player states after the fade.
            updateMixingState()
            true
        } catch (e: Exception) {
            if (e !is MixerException) {
                MixerException.MixingException("Failed to play track: ${e.message}")
            }
            listeners.forEach { it.onMixingError(e) }
            false
        }
    }

    /**
     * 设置全局音量
     *
     * @param volume 音量 (0-1)
     */
    suspend fun setGlobalVolume(volume: Float) {
        try {
            // For example, 1.3 becomes 1.0 and -0.2 becomes 0.
            val newVolume = volume.coerceIn(0f, 1f)
            _globalVolumeFlow.value = newVolume

            // Walks the settings records and skips any record that has no player.
            mixedTracks.forEach { (trackId, track) ->
                val player = tracks[trackId]
                if (player != null) {
                    // For example, a track volume of 0.5 and a global volume of 0.8 give the
                    // player 0.4.
                    val trackVolume = track.volume * newVolume
                    player.setVolume(trackVolume)
                }
            }

            listeners.forEach { it.onGlobalVolumeChanged(newVolume) }

        } catch (e: Exception) {
            MixerException.VolumeControlException("Failed to set global volume: ${e.message}")
            listeners.forEach { it.onMixingError(e) }
        }
    }

    /**
     * 设置轨道音量
     *
     * @param trackId 轨道ID
     * @param volume 音量 (0-1)
     * @return 是否成功
     */
    suspend fun setTrackVolume(trackId: String, volume: Float): Boolean {
        return try {
            val player = tracks[trackId] ?: throw MixerException.TrackNotFoundException(trackId)
            val globalVolume = _globalVolumeFlow.value
            // The player gets the clamped product, for example 0.5 × 0.8 = 0.4.
            val effectiveVolume = (volume * globalVolume).coerceIn(0f, 1f)

            player.setVolume(effectiveVolume)

            // The record keeps the requested volume, not the product, so later global changes
            // recompute from it; a missing record throws after the player's volume has already
            // changed.
            mixedTracks[trackId]?.let { track ->
                val updatedTrack = track.copy(volume = volume)
                mixedTracks[trackId] = updatedTrack
                updateTrackList()
            } ?: throw MixerException.TrackNotFoundException(trackId)

            listeners.forEach { it.onTrackVolumeChanged(trackId, volume) }

            true

        } catch (e: Exception) {
            if (e !is MixerException) {
                MixerException.VolumeControlException("Failed to set track volume: ${e.message}")
            }
            listeners.forEach { it.onMixingError(e) }
            false
        }
    }

    /**
     * 设置轨道循环
     *
     * @param trackId 轨道ID
     * @param looping 是否循环
     * @return 是否成功
     */
    suspend fun setTrackLooping(trackId: String, looping: Boolean): Boolean {
        return try {
            val player = tracks[trackId] ?: throw MixerException.TrackNotFoundException(trackId)
            // Looping is applied to the player before the record is checked, so a missing record
            // still leaves the player changed.
            player.setLooping(looping)

            mixedTracks[trackId]?.let { track ->
                val updatedTrack = track.copy(isLooping = looping)
                mixedTracks[trackId] = updatedTrack
                updateTrackList()
            } ?: throw MixerException.TrackNotFoundException(trackId)

            true

        } catch (e: Exception) {
            if (e !is MixerException) {
                MixerException.MixingException("Failed to set track looping: ${e.message}")
            }
            listeners.forEach { it.onMixingError(e) }
            false
        }
    }

    /**
     * 移除轨道: releases the track's player and forgets it
     *
     * @param trackId 轨道ID
     * @return 是否成功
     */
    suspend fun removeTrack(trackId: String): Boolean {
        // An unknown id returns false without calling any listener.
        val player = tracks.remove(trackId) ?: return false
        mixedTracks.remove(trackId)
        // The handler is invoked after both maps have already dropped the id.
        RemoveAllTracksHandler(this).invoke(trackId, player)
        updateTrackList()
        updateMixingState()
        return true
    }

    /**
     * 移除所有轨道
     */
    suspend fun removeAllTracks(): Boolean {
        val handler = RemoveAllTracksHandler(this)
        // Every player goes through the handler before the maps are cleared.
        tracks.forEach { (trackId, player) -> handler(trackId, player) }
        tracks.clear()
        mixedTracks.clear()
        updateTrackList()
        // With no tracks left, this sets IDLE and playing false.
        updateMixingState()
        return true
    }

    /**
     * 释放所有资源
     */
    suspend fun release() {
        try {
            // 停止并释放所有轨道
            tracks.values.forEach { player ->
                player.stop()
                player.release()
            }

            tracks.clear()
            mixedTracks.clear()
            listeners.clear()
            _trackListFlow.value = emptyList()
            _mixingStateFlow.value = MixingState.IDLE
            _playingFlow.value = false

            // After cancellation, coroutines started in this scope are cancelled, so playAll,
            // pauseAll and stopAll cannot run their jobs again.
            scope.cancel()

        } catch (e: Exception) {
            MixerException.ResourceException("Failed to release mixer: ${e.message}")
            listeners.forEach { it.onMixingError(e) }
        }
    }

    /**
     * 辅助方法: 更新轨道列表
     */
    fun updateTrackList() {
        // Copies the values, so collectors never see later changes to the map.
        _trackListFlow.value = mixedTracks.values.toList()
    }

    /**
     * 辅助方法: 更新混合状态
     */
    fun updateMixingState() {
        // Checks in order: any PLAYING gives MIXING, no players gives IDLE, all STOPPED gives
        // STOPPED, and anything else gives PAUSED, for example one STOPPED track with one READY
        // track.
        val anyPlaying = tracks.values.any { it.getState() == PlaybackState.PLAYING }

        if (anyPlaying) {
            _playingFlow.value = true
            _mixingStateFlow.value = MixingState.MIXING
        } else if (tracks.isEmpty()) {
            _playingFlow.value = false
            _mixingStateFlow.value = MixingState.IDLE
        } else {
            val allStopped = tracks.values.all { it.getState() == PlaybackState.STOPPED }
            _playingFlow.value = false
            _mixingStateFlow.value = if (allStopped) MixingState.STOPPED else MixingState.PAUSED
        }
    }
}
