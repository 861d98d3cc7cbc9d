/*
 * Keeps the audio service, taken from an AudioServiceBinder, in a StateFlow next to a connected
 * flag, and hands it to registered AudioPlayerBridge callbacks. On connection both flows are set
 * before each callback's setListener runs with the service, and a callback added later gets
 * setListener at once if a service is already connected. On disconnect or binding death both flows
 * go back to null and false, and only a disconnect calls each callback's prepare.
 * executeIfConnected runs a suspend block against the current service.
 */
package com.fenritia.cloudsleep.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 音频服务连接管理器，使用StateFlow封装服务连接逻辑
 */
class AudioServiceConnection : ServiceConnection {

    /**
     * Holds the service from the last valid connection. It is null before any connection and after
     * a disconnect or binding death. getService and executeIfConnected read it.
     */
    private val serviceFlow = MutableStateFlow<AudioPlaybackObserver?>(null)
    val serviceStateFlow = serviceFlow.asStateFlow()

    /**
     * Goes true only after serviceFlow has been given the service, and back to false on disconnect
     * or binding death.
     */
    private val connectionState = MutableStateFlow(false)
    val isConnected = connectionState.asStateFlow()

    /**
     * Nothing in this class removes entries, so a callback added twice is notified twice.
     */
    val callbacks = mutableListOf<AudioPlayerBridge>()
    
    /**
     * 添加服务回调
     */
    fun addCallback(callback: AudioPlayerBridge) {
        // The callback is stored before the check, so one added while disconnected still gets
        // setListener on the next connection.
        callbacks.add(callback)
        // 如果已经连接，立即通知
        if (connectionState.value) {
            // Unlike in onServiceConnected, an exception from setListener here is not caught and
            // reaches the caller.
            serviceFlow.value?.let { service ->
                callback.setListener(service)
            }
        }
    }
    
    /**
     * 安全地执行服务操作
     */
    suspend fun <T> executeIfConnected(block: suspend (AudioPlaybackObserver) -> T): T? {
        // The service is read once. With no service the block never runs, so a null result can
        // mean no service, a caught exception, or a block that returned null.
        return serviceFlow.value?.let { service ->
            try {
                block(service)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the calling coroutine still stops; the general
                // Exception clause below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                Log.e("AudioServiceConnection", "Error executing service operation", e)
                null
            }
        }
    }
    
    /**
     * 获取当前服务实例（可能为null）
     */
    fun getService(): AudioPlaybackObserver? = serviceFlow.value

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.d("AudioServiceConnection", "Service connected: $name")
        
        // Only an AudioServiceBinder yields a service. Any other binder, null included, is only
        // logged and leaves the flows and callbacks untouched.
        if (service is AudioServiceBinder) {
            val audioService = service.service
            // The flows are set before the callbacks run, so a callback that reads getService or
            // isConnected already sees the new service.
            serviceFlow.value = audioService
            connectionState.value = true
            
            // 通知所有回调
            callbacks.forEach { callback ->
                try {
                    // Each callback is guarded on its own, so one that throws does not stop the
                    // rest from being notified.
                    callback.setListener(audioService)
                } catch (e: Exception) {
                    Log.e("AudioServiceConnection", "Error in service connected callback", e)
                }
            }
        } else {
            Log.e("AudioServiceConnection", "Invalid binder type received")
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.d("AudioServiceConnection", "Service disconnected: $name")
        
        val previousService = serviceFlow.value
        // The service is cleared before prepare runs, so during prepare getService returns null
        // and executeIfConnected does nothing.
        serviceFlow.value = null
        connectionState.value = false
        
        // 通知所有回调
        callbacks.forEach { callback ->
            try {
                callback.prepare()
            } catch (e: Exception) {
                Log.e("AudioServiceConnection", "Error in service disconnected callback", e)
            }
        }
    }

    override fun onBindingDied(name: ComponentName?) {
        super.onBindingDied(name)
        Log.w("AudioServiceConnection", "Service binding died: $name")
        
        // Clears the same state as onServiceDisconnected, but prepare is not called on the
        // callbacks here.
        serviceFlow.value = null
        connectionState.value = false
        
        // 通知所有回调
        callbacks.forEach { callback ->
            try {
                // 可以在这里添加绑定死亡的特殊处理
            } catch (e: Exception) {
                Log.e("AudioServiceConnection", "Error in binding died callback", e)
            }
        }
    }
}
