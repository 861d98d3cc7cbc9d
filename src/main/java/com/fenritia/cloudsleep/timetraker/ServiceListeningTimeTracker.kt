package com.fenritia.cloudsleep.timetraker

import android.util.Log
import com.fenritia.cloudsleep.player.MixingState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ServiceListeningTimeTracker  {
    private fun initialize() {
        scope.launch {
            recoverFromCrashIfNeeded()
        }
    }

    private fun observeAllGroupPlaybackStates() {
        scope.launch {
            // 监听 SCENE 类型分组
            val sceneStates = service.observeGroupPlaybackStates("SCENE")

            // 监听 SOUNDS 类型分组
            val soundsStates = service.observeGroupPlaybackStates("SOUNDS")

            // 合并多个 Flow，只要有一个在播放
            combine(sceneStates, soundsStates) { sceneState, soundsState ->
                sceneState == MixingState.MIXING || soundsState == MixingState.MIXING
            }.collect { isAnyPlaying ->
                handlePlaybackStateChanged(isAnyPlaying)
            }
        }
    }

    // 开始追踪时长
    private var isTracking = false

    private fun startTracking() {
        isTracking = true

        scope.launch {
            // Keyed on wasPlaying, not isTracking. The first save comes after 60 s, and the
            // recheck skips saving if playback stopped during the wait.
            while (wasPlaying) {
                delay(60_000L)

                // 每隔一定时间保存一次
                if (wasPlaying) {
                    saveCurrentInterval()
                }
            }
        }
    }

    // 停止追踪时长
    private fun stopTracking() {
        isTracking = false

        // Runs asynchronously, so the save can finish after isTracking is already false.
        scope.launch {
            // 保存剩余的未保存时长
            savePartialInterval()

            Log.d("ServiceTimeTracker", "Stopped listening time tracking")
        }
    }

}
