package com.fenritia.cloudsleep.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.fenritia.cloudsleep.main.MainActivity
import app.mvp.contract.MvpViewContract

/**
 * Manager class to handle service binding and communication
 */
class AudioServiceManager(
    private val activity: MainActivity,
    lifecycleOwner: MainActivity,
) : DefaultLifecycleObserver {
    val serviceConnection = AudioServiceConnection()
    private var bound = false
    var titleProvider: MvpViewContract? = null
        private set
    private var dataListener: AudioServiceManagerListener? = null

    // Expose connection state
    val connectionState = serviceConnection.isConnected

    val connection: AudioServiceConnection
        get() = serviceConnection

    init {
        // Register for lifecycle events to manage service binding
        lifecycleOwner.lifecycle.addObserver(this)

        // Listen for service connection callbacks
        serviceConnection.addCallback(ServiceCallback(this, 0))
    }

    /**
     * Set the title provider that will be used by the audio service
     */
    fun setTitleProvider(provider: MvpViewContract) {
        // Kept so that onServiceConnected can apply it when the service connects after this call.
        titleProvider = provider
        val service = serviceConnection.getService()
        // Applied right away only if the service is already connected; otherwise the stored
        // provider is applied later by the callback.
        if (service is AudioPlaybackService) {
            service.setTitleProvider(provider)
        }
        Log.d(TAG, "Title provider set")
    }

    /**
     * The bound service, or null while none is connected.
     */
    fun getService(): AudioPlaybackService? = serviceConnection.getService() as? AudioPlaybackService

    /**
     * Runs [block] on the bound service; null while none is connected.
     */
    suspend fun <T> withService(block: suspend (AudioPlaybackService) -> T): T? =
        getService()?.let { block(it) }

    /**
     * The listener told of the errors met while binding the service.
     */
    fun setDataListener(listener: AudioServiceManagerListener) {
        dataListener = listener
    }

    interface AudioServiceManagerListener {
        fun onError(error: String)
    }

    override fun onCreate(owner: LifecycleOwner) {
        Log.d(TAG, "Lifecycle onCreate - binding to service")
        bindToService()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Log.d(TAG, "Lifecycle onDestroy - unbinding from service")
        unbindFromService()
        // Cleared after unbinding so no later connection event reaches this destroyed manager.
        serviceConnection.callbacks.clear()
    }

    /**
     * Bind to the audio playback service
     */
    private fun bindToService() {
        try {
            // Guards against binding twice with the same connection.
            if (!bound) {
                val serviceIntent =
                    Intent(
                        activity,
                        AudioPlaybackService::class.java,
                    )

                // Ensure the service is started first
                activity.startService(serviceIntent)

                // Then bind to it
                val success =
                    activity.bindService(
                        serviceIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE,
                    )

                if (success) {
                    // Set only when bindService accepted the request, so a failed bind is never
                    // unbound later.
                    bound = true
                    Log.d(TAG, "Service binding initiated")
                    return
                }

                Log.e(TAG, "Failed to bind to service")
                dataListener?.onError("Failed to bind to service")
            } else {
                Log.d(TAG, "Already bound to service")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error binding to service", e)
            dataListener?.onError("Error binding to service: ${e.message}")
        }
    }

    /**
     * Unbind from the audio playback service
     */
    private fun unbindFromService() {
        try {
            if (bound) {
                // If this throws, bound stays true.
                activity.unbindService(serviceConnection)
                bound = false
                Log.d(TAG, "Service unbound")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error unbinding from service", e)
        }
    }

    companion object {
        private const val TAG = "AudioServiceManager"
    }
}
