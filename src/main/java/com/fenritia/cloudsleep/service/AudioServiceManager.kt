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
    private val serviceConnection = AudioServiceConnection()
    private var bound = false
    private var titleProvider: MvpViewContract? = null

    // Expose connection state
    val connectionState = serviceConnection.isConnectedFlow

    init {
        // Register for lifecycle events to manage service binding
        lifecycleOwner.lifecycle.addObserver(this)

        // Listen for service connection callbacks
        serviceConnection.addCallback(ServiceCallback(this))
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
            } else {
                Log.d(TAG, "Already bound to service")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error binding to service", e)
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

    /**
     * Callback for service connection
     */
    private class ServiceCallback(
        private val manager: AudioServiceManager,
    ) : AudioServiceConnection.ServiceCallback {
        override fun onServiceConnected(service: AudioPlaybackService) {
            Log.d(TAG, "Service connected successfully")

            // Set the title provider if available
            manager.titleProvider?.let {
                service.setTitleProvider(it)
            }
        }

        override fun onServiceDisconnected() {
            Log.d(TAG, "Service disconnected")
        }
    }

    companion object {
        private const val TAG = "AudioServiceManager"
    }
}
