/*
 * A bound and started Android service that plays audio tracks in named groups, each group backed
 * by its own AssetAudioManager with a mixer and a global volume controller. Client calls, intent
 * actions and media buttons go through suspend methods that change a manager and then call
 * refreshState, which rebuilds the merged StateFlows, starts the foreground notification on first
 * playback, pauses or resumes the shared countdown, and pushes the playing flag to the media
 * session and widgets. The maps trackGroups and groupTrackIds record which group each track was
 * added to, so calls that take only a track id can find its manager. onCreate must assign
 * notificationManager and mediaSessionManager before refreshState or updateNotification run.
 * updateNotification builds the title and subtitle from the presenter given to setTitleProvider,
 * trying several name sources in turn.
 */
package com.fenritia.cloudsleep.service

import android.content.Intent
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.media.session.MediaButtonReceiver
import com.fenritia.cloudsleep.main.LikeViewState
import com.fenritia.cloudsleep.main.MainPresenter
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.player.AssetAudioManager
import com.fenritia.cloudsleep.player.AudioMixer
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.player.VolumeController
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.utils.CountdownManager.CountdownState
import com.fenritia.cloudsleep.utils.ViewEffectsHelper as MmkvHelper
import com.fenritia.cloudsleep.timetraker.ServiceListeningTimeTracker
import com.fenritia.cloudsleep.widget.WidgetHelper
import app.mvp.contract.MvpViewContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import launcher.CoroutineLauncher

/**
 * LifecycleService supplies lifecycleScope, which every state observer and intent-driven coroutine
 * here is launched in, so they are cancelled when the service lifecycle reaches destroyed.
 */
class AudioPlaybackService : LifecycleService(),
    AudioPlaybackObserver {

    /**
     * One binder instance is built with the service and returned to every client from onBind.
     */
    private val binder =
        AudioServiceBinder(this)
    /**
     * Assigned in onCreate; its isNotificationShown flag decides whether refreshState starts the
     * foreground service and whether updateNotification does anything.
     */
    lateinit var notificationManager: AudioNotificationManager
        private set

    lateinit var mediaSessionManager: AudioMediaSessionManager
        private set

    lateinit var listeningTimeTracker: ServiceListeningTimeTracker
        private set
    /**
     * Keyed by group id. Entries are created lazily by getManager and are removed only in
     * onDestroy, so a group whose tracks were all removed keeps its manager and still counts in
     * refreshState's volume average.
     */
    internal val audioManagers = mutableMapOf<String, AssetAudioManager>()

    /**
     * updateNotification casts this to MainPresenter, so whatever is passed to setTitleProvider
     * has to be a MainPresenter.
     */
    private var titleProvider: MvpViewContract? = null

    /**
     * refreshState writes only MIXING or STOPPED here: MIXING when any group's mixer reports
     * playing, otherwise STOPPED.
     */
    val mixingState = MutableStateFlow(MixingState.STOPPED)
    /**
     * Set by refreshState to the mean of every manager's global volume, or 1.0 when no manager
     * exists; for two groups at 0.4 and 0.8 it becomes 0.6.
     */
    val volume = MutableStateFlow(1.0f)
    val volumeFlow: StateFlow<Float> = volume.asStateFlow()
    /**
     * All groups' active tracks, concatenated in the map's insertion order, which is the order in
     * which the groups were first used.
     */
    val playingTracks = MutableStateFlow<List<AudioItemBean>>(emptyList())

    /**
     * Keyed by track id across all groups; if the same id is active in two groups, the group
     * iterated later overwrites the earlier volume.
     */
    val trackVolumes = MutableStateFlow<Map<String, Float>>(emptyMap())
    /**
     * Written by addTrack and playAllForGroup; handleIntent reads it to pick the target group for
     * notification actions, and updateNotification uses it to choose title and subtitle sources.
     */
    val activeGroup = MutableStateFlow<String?>(null) // 最后播放/暂停的音轨所属的分组

      // 存储每组的状态
  private val groupStates = mutableMapOf<String, MutableStateFlow<MixingState>>()
  /**
   * Per-group flows that are handed out before or after the group's manager exists; refreshState
   * replaces their value rather than the flow itself.
   */
  private val groupTracks = mutableMapOf<String, MutableStateFlow<List<AudioItemBean>>>()
  /**
   * Written by the third observer in observeManagerState, where every track of a group gets the
   * same flag as the group's mixer.
   */
  private val groupPlayingTracks = mutableMapOf<String, MutableStateFlow<Map<String, Boolean>>>()

  // 添加音轨映射表，记录音轨属于哪个分组
  private val groupTrackIds = mutableMapOf<String, MutableSet<String>>() // 记录每组包含的音轨ID
  /**
   * A track id maps to a single group. Adding the same id to a second group overwrites this entry
   * while the first group's set in groupTrackIds still holds the id, which removeAllTracksForGroup
   * allows for.
   */
  private val trackGroups = mutableMapOf<String, String>() // 快速查找音轨所属分组

  /**
   * 获取指定分组的音轨状态流
   */
  fun groupTracksFlow(groupId: String): StateFlow<List<AudioItemBean>> {
    // getOrPut lets a caller subscribe before the group's manager exists. refreshState later
    // writes into this same flow instead of creating a new one.
    return groupTracks.getOrPut(groupId) { MutableStateFlow(emptyList()) }.asStateFlow()
  }

  /**
   * 获取指定分组的状态流
   */
  fun groupStateFlow(groupId: String): StateFlow<MixingState> {
    // getOrPut means a subscriber and the observer in observeManagerState always share one flow
    // for a given group, whichever runs first.
    return groupStates.getOrPut(groupId) { MutableStateFlow(MixingState.STOPPED) }.asStateFlow()
  }

  /**
   * 获取指定分组的播放状态流
   */
  fun groupPlayingTracksFlow(groupId: String): StateFlow<Map<String, Boolean>> {
    // Same getOrPut sharing as groupStateFlow, so an early subscriber sees values later set by the
    // manager's observer.
    return groupPlayingTracks.getOrPut(groupId) { MutableStateFlow(emptyMap()) }.asStateFlow()
  }

    // 获取或创建分组的音频管理器
    private fun getManager(groupId: String): AssetAudioManager {
        // The lambda runs only on the first call for a group, so each group gets exactly one
        // manager, one mixer and one set of observers; later calls return the cached manager.
        return audioManagers.getOrPut(groupId) {
            // The manager and its mixer are built on this same scope.
            val scope = lifecycleScope ?: CoroutineScope(Dispatchers.Main + SupervisorJob())
            val manager = AssetAudioManager(applicationContext, scope)
            // 初始化混音器和全局音量控制
            if (!manager.initialized) {
                val mixer = AudioMixer(applicationContext, scope)
                manager.audioMixer = mixer
                val globalVolume = VolumeController(mixer)
                manager.globalVolumeController = globalVolume
                manager.volumeRegistry.cache["global_volume"] = globalVolume
                manager.initialized = true
            }
            // Observers are attached inside getOrPut, so they are registered once per manager and
            // never duplicated by later lookups.
            observeManagerState(manager, groupId)
            Log.d("AudioPlaybackService", "Created new audio manager for group: $groupId")
            manager
        }
    }

    // Watch a manager's state changes
    private fun observeManagerState(manager: AssetAudioManager, groupId: String) {
        // Converts the mixer's boolean playing flag into the group's MixingState: true becomes
        // MIXING, false becomes STOPPED.
        lifecycleScope.launch {
            manager.audioMixer.playingState.collect { playing ->
                groupStates.getOrPut(groupId) { MutableStateFlow(MixingState.STOPPED) }.value =
                    if (playing) MixingState.MIXING else MixingState.STOPPED
            }
        }

        // Every playing-state emission from any group asks for a notification refresh;
        // updateNotification returns at once until the foreground notification has been started.
        lifecycleScope.launch {
            manager.audioMixer.playingState.collect {
                updateNotification()
            }
        }

        // All active tracks of the group receive the mixer's single flag, so with tracks "3" and
        // "7" and playing true the map becomes {"3": true, "7": true}.
        lifecycleScope.launch {
            manager.audioMixer.playingState.collect { playing ->
                groupPlayingTracks.getOrPut(groupId) { MutableStateFlow(emptyMap()) }.value =
                    manager.getActiveTracks().associate { it.trackId to playing }
            }
        }
        // Track volume changes of the group reach the merged flows as they land.
        lifecycleScope.launch {
            // Only the (trackId, volume) pairs are compared, so refreshState runs when a track is
            // added, removed or changes volume, and not on emissions that leave those pairs equal.
            manager.audioMixer.activeTracks.map { tracks -> tracks.map { it.trackId to it.volume } }
                .distinctUntilChanged()
                .collect { refreshState() }
        }
        Log.d("AudioPlaybackService", "State observers set up for group: $groupId")
    }

    /**
     * Reports only the "SOUNDS" group and returns an empty list when that group has no manager
     * yet.
     */
    override fun getAllPlayingTracks(): List<AudioItemBean> {
        // 返回 SOUNDS 分组中的音轨
        val manager = audioManagers["SOUNDS"] ?: return emptyList()
        return manager.getActiveTracks().map { activeTrack ->
            AudioItemBean().apply {
                // The track id is parsed with toInt, so ids in this group must be decimal integer
                // strings or a NumberFormatException leaves this method.
                this.audioId = activeTrack.trackId.toInt()
                this.name = activeTrack.trackId
                this.appUri = activeTrack.assetPath
            }
        }
    }

    /**
     * The group's manager is created if needed even when the add then fails. Tracking maps,
     * activeGroup and the merged state change only on success, and any exception is logged and
     * reported as false.
     */
    suspend fun addTrack(
        trackId: String,
        assetPath: String,
        volume: Float,
        groupId: String
    ): Boolean {
        return try {
            val manager = getManager(groupId)
            val result = manager.addTrack(trackId, assetPath, volume, true)

            if (result) {
                // 更新追踪映射
                groupTrackIds.getOrPut(groupId) { mutableSetOf() }.add(trackId)
                // Overwrites any earlier group for this id, so later playTrack or removeTrack
                // calls go to this group.
                trackGroups[trackId] = groupId

                // 更新最后活跃的分组
                activeGroup.value = groupId
                Log.d(
                    "AudioPlaybackService",
                    "Last active group updated to: $groupId"
                )
                // Publishes the new track to playingTracks, trackVolumes and this group's track
                // flow right away rather than waiting for the volume observer.
                refreshState()
                Log.d(
                    "AudioPlaybackService",
                    "Track added: $trackId to group: $groupId"
                )
            }

            result
        } catch (e: Exception) {
            Log.e(
                "AudioPlaybackService",
                "Error adding track: $trackId to group: $groupId",
                e
            )
            false
        }
    }

    /**
     * 是否正在播放
     */
    fun isGroupPlaying(groupId: String): Boolean {
        // Returns false for a group that has never had a manager.
        return (audioManagers[groupId]?.audioMixer?.playingState?.value) ?: false
    }

    /**
     * Passes true in the position where pauseAllForGroup passes its fadeOut flag. An exception
     * from any manager stops the loop, leaves later groups unpaused, skips refreshState and
     * returns false.
     */
    suspend fun pauseAll() = try {
        audioManagers.values.forEach { manager ->
            manager.checkInitialized()
            manager.audioMixer.pauseAll(true)
        }
        refreshState()
        Log.d("AudioPlaybackService", "All tracks paused in all groups")
        true
    } catch (e: Exception) {
        Log.e("AudioPlaybackService", "Error pausing all tracks", e)
        false
    }


    /**
     * A group without a manager is not an error: state is refreshed and true is returned.
     */
    suspend fun pauseAllForGroup(groupId: String, fadeOut: Boolean) = try {
        audioManagers[groupId]?.apply {
            checkInitialized()
            audioMixer.pauseAll(fadeOut)
        }
        refreshState()
        Log.d("AudioPlaybackService", "Paused all tracks for group: $groupId")
        true
    } catch (e: Exception) {
        Log.e("AudioPlaybackService", "Error pausing all tracks for group $groupId", e)
        false
    }
    /**
     * Only managers that have active tracks are told to play. The result is true when at least one
     * group had tracks, and activeGroup is left unchanged.
     */
    suspend fun playAll() = try {
        var hasTracks = false
        audioManagers.values.forEach { manager ->
            val activeTracks = manager.getActiveTracks()
            if (activeTracks.isNotEmpty()) {
                hasTracks = true
                manager.checkInitialized()
                manager.audioMixer.playAll()
            }
        }
        refreshState()
        Log.d("AudioPlaybackService", "All tracks playing in all groups: $hasTracks")
        hasTracks
    } catch (e: Exception) {
        Log.e("AudioPlaybackService", "Error playing all tracks", e)
        false
    }


    /**
     * With no manager or no active tracks this returns false after a refresh; otherwise the group
     * plays and becomes the active group for intents and the notification.
     */
    suspend fun playAllForGroup(groupId: String) = try {
        val hasTracks = audioManagers[groupId]?.getActiveTracks()?.isNotEmpty() == true
        if (!hasTracks) {
            Log.w("AudioPlaybackService", "No tracks available to play for group: $groupId")
            refreshState()
            false
        } else {
            audioManagers[groupId]?.apply {
                checkInitialized()
                audioMixer.playAll()
            }

            // 更新最后活跃的分组
            activeGroup.value = groupId
            Log.d(
                "AudioPlaybackService",
                "Last active group updated to: $groupId"
            )

            refreshState()
            Log.d("AudioPlaybackService", "Playing all tracks for group: $groupId")
            true
        }
    } catch (e: Exception) {
        Log.e("AudioPlaybackService", "Error playing all tracks for group $groupId", e)
        false
    }

    suspend fun playTrack(trackId: String): Boolean {
        return try {
            // Tracks never added through addTrack, or already removed, have no entry here and give
            // false without touching any mixer.
            val groupId = trackGroups[trackId] ?: return false
            val manager = audioManagers[groupId] ?: return false

            manager.checkInitialized()
            val result = manager.audioMixer.playTrack(trackId)
            if (result) {
                refreshState()
            }
            result
        } catch (e: Exception) {
            Log.e("AudioPlaybackService", "Error playing track: $trackId", e)
            false
        }
    }


    /**
     * Every manager is asked to remove its tracks even after one fails. The tracking maps are
     * cleared and state refreshed only when all succeed; the managers themselves stay in
     * audioManagers.
     */
    suspend fun removeAllTracks(): Boolean {
        return try {
            var allSuccess = true
            audioManagers.values.forEach { manager ->
                if (!manager.removeAllTracks()) {
                    allSuccess = false
                }
            }

            if (allSuccess) {
                // 清空所有追踪映射
                groupTrackIds.clear()
                trackGroups.clear()
                refreshState()
                Log.d("AudioPlaybackService", "All tracks removed from all groups")
            }

            allSuccess
        } catch (e: Exception) {
            Log.e("AudioPlaybackService", "Error removing all tracks: ", e)
            false
        }
    }

    /**
     * A missing manager counts as success. Only trackGroups entries still pointing at this group
     * are removed, so if track "5" was first added to SCENE and then to SOUNDS, clearing SCENE
     * leaves "5" mapped to SOUNDS.
     */
    suspend fun removeAllTracksForGroup(groupId: String): Boolean {
        return try {
            // 没有该分组的管理器时视为成功
            val success = audioManagers[groupId]?.removeAllTracks() ?: true

            if (success) {
                // 清空该组的追踪映射
                groupTrackIds[groupId]?.let { trackIds ->
                    trackIds.forEach { trackId ->
                        if (trackGroups[trackId] == groupId) trackGroups.remove(trackId)
                    }
                    trackIds.clear()
                }
                refreshState()
                Log.d("AudioPlaybackService", "Removed all tracks for group: $groupId")
            }
            success
        } catch (e: Exception) {
            Log.e("AudioPlaybackService", "Error removing all tracks for group $groupId", e)
            false
        }
    }

    /**
     * Looks up the track's group, removes it from that manager, and on success drops it from both
     * tracking maps before refreshing.
     */
    suspend fun removeTrack(trackId: String): Boolean {
        return try {
            val groupId = trackGroups[trackId] ?: return false
            val manager = audioManagers[groupId] ?: return false
            val result = manager.removeTrack(trackId)

            if (result) {
                // 从映射表中移除
                trackGroups.remove(trackId)
                groupTrackIds[groupId]?.remove(trackId)

                refreshState()
                Log.d(
                    "AudioPlaybackService",
                    "Track removed: $trackId from group: $groupId"
                )
            }

            result
        } catch (e: Exception) {
            Log.e("AudioPlaybackService", "Error removing track: $trackId", e)
            false
        }
    }



    override fun onBind(intent: Intent): IBinder {
        // super.onBind lets LifecycleService advance its lifecycle; its return value is ignored in
        // favour of the service's own binder.
        super.onBind(intent)
        Log.d("AudioPlaybackService", "Service bound")
        return binder
    }

    /**
     * notificationManager and mediaSessionManager are lateinit and read by refreshState. They must
     * be assigned before registerTimeCounter starts watching the countdown, whose end stops
     * playback.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("AudioPlaybackService", "Service created")
        notificationManager = AudioNotificationManager(this)
        mediaSessionManager = AudioMediaSessionManager(this, this)

        Log.d("AudioPlaybackService", "All components initialized")
        // State observers are set up for each manager when it's created
        // rather than for a single manager
        Log.d(
            "AudioPlaybackService",
            "State observers setup complete - will observe managers as they are created"
        )

        // Runs after both managers are assigned, as the comment above requires, and before the
        // tracker is started.
        registerTimeCounter()
        initializeTimeTracker()
    }

    /**
     * Collection lasts as long as lifecycleScope, so the countdown collector is active from
     * onCreate until the service is destroyed.
     */
    private fun registerTimeCounter() {
        lifecycleScope.launch {
            CountdownManager.stateFlow.collect(CountdownFinishCollector(this@AudioPlaybackService))
        }
    }

    // Initialize weekly time tracker
    private fun initializeTimeTracker() {
        // The tracker is assigned synchronously, so onDestroy can always reach it, while
        // initialize runs later in its own coroutine and may not have finished when onCreate
        // returns.
        listeningTimeTracker = ServiceListeningTimeTracker(this, lifecycleScope)
        lifecycleScope.launch {
            listeningTimeTracker.initialize()
        }
        Log.d("AudioPlaybackService", "Listening time tracker initialized")
    }

    override fun onDestroy() {
        Log.d("AudioPlaybackService", "Service destroyed")

        // Launched before super.onDestroy, which cancels lifecycleScope; NonCancellable lets each
        // manager's track removal run to completion despite that cancellation.
        lifecycleScope.launch {
            listeningTimeTracker.stopTracking()
            withContext(NonCancellable) {
                audioManagers.values.forEach { manager ->
                    manager.removeAllTracks()
                }
            }
            audioManagers.clear()
        }

        super.onDestroy()
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        Log.d("AudioPlaybackService", "Service started with action: ${intent?.action}")

        // The intent is handled on every start command, including a null intent on restart, which
        // handleIntent ignores.
        handleIntent(intent)

        // Service should not restart automatically after being killed
        return START_NOT_STICKY
    }

    /**
     * Unknown actions and a null intent or action do nothing. The group is read once before any
     * coroutine is launched, so each handler acts on the group that was active when the intent
     * arrived.
     */
    private fun handleIntent(intent: Intent?) {
        // Get the most recent group
        val currentGroup = activeGroup.value
        Log.d(
            "AudioPlaybackService",
            "Handling intent action: ${intent?.action} for group: $currentGroup"
        )

        intent?.action?.let { action ->
            when (action) {
                "com.fenritia.cloudsleep.action.PLAY" -> lifecycleScope.launch {
                    handleIntentPlay(currentGroup)
                }

                "com.fenritia.cloudsleep.action.PAUSE" -> lifecycleScope.launch {
                    handleIntentPause(currentGroup)
                }

                "com.fenritia.cloudsleep.action.STOP" -> lifecycleScope.launch {
                    handleIntentStop(currentGroup)
                }

                "com.fenritia.cloudsleep.action.PLAY_PAUSE" -> lifecycleScope.launch {
                    // With a current group, the toggle follows that group's own state.
                    handleIntentToggle(currentGroup)
                }

                // Media-button intents are handled synchronously and passed to the media session,
                // which dispatches the key event to its callback.
                ACTION_MEDIA_BUTTON -> MediaButtonReceiver.handleIntent(mediaSessionManager.mediaSession, intent)
            }
        }
    }

    /**
     * stopAll finishes before stopSelf, and because stopAll catches its own errors the service is
     * stopped even when some group fails to stop.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d("AudioPlaybackService", "onTaskRemoved: cleaning up because task was removed")
        // When the app is removed from recents, clean up
        lifecycleScope.launch {
            stopAll()
            stopSelf()
        }
    }

    // Set the title provider (MainPresenter implements MvpViewContract)
    fun setTitleProvider(provider: MvpViewContract) {
        // Takes effect on the next notification update; if the notification is already showing, an
        // update is made now so the new title appears immediately.
        titleProvider = provider
        Log.d("AudioPlaybackService", "Title provider set")

        // Update notification if it's already showing
        if (notificationManager.isNotificationShown) {
            updateNotification()
        }
    }

    // Delegate to AssetAudioManager
    suspend fun setTrackVolume(volume: Float, trackId: String, groupId: String): Boolean {
        return try {
            val manager = audioManagers[groupId] ?: return false
            manager.trackVolumeControllers[trackId]?.setVolume(volume)
            refreshState()
            true
        } catch (e: Exception) {
            Log.e("AudioPlaybackService", "Error setting track volume: $trackId", e)
            false
        }
    }

    // Delegate to AssetAudioManager
    suspend fun stopAll(): Boolean {
        return try {
            audioManagers.values.forEach { manager ->
                manager.checkInitialized()
                manager.audioMixer.stopAll()
            }
            refreshState()
            Log.d("AudioPlaybackService", "All tracks stopped in all groups")
            true
        } catch (e: Exception) {
            Log.e("AudioPlaybackService", "Error stopping all tracks", e)
            false
        }
    }

    /**
     * A null or unknown group finds no manager, so only refreshState runs. Errors are logged and
     * nothing is returned to the caller.
     */
    suspend fun stopAllForGroup(groupId: String?) {
        try {
            audioManagers[groupId]?.apply {
                checkInitialized()
                audioMixer.stopAll()
            }
            refreshState()
        } catch (e: Exception) {
            Log.e("AudioPlaybackService", "Error stopping all tracks for group $groupId", e)
        }
    }

    // Method to refresh state from all managers
    fun refreshState() {
        // Update playing tracks list from all managers
        val tracks = mutableListOf<AudioItemBean>()
        val trackVols = mutableMapOf<String, Float>()

        var isPlaying = false
        var totalVolume = 0f
        var managerCount = 0

        audioManagers.forEach { (groupId, manager) ->
            val activeTracks = manager.getActiveTracks()
            val groupItems = mutableListOf<AudioItemBean>()
            activeTracks.forEach { track ->
                val audioItemBean = AudioItemBean().apply {
                    // The same toInt rule as getAllPlayingTracks applies, now across every group.
                    this.audioId = track.trackId.toInt()
                    this.name = track.trackId
                    this.appUri = track.assetPath
                }
                tracks.add(audioItemBean)
                groupItems.add(audioItemBean)
                trackVols[track.trackId] = track.volume
            }
            // Only groups that have a manager are rewritten; a group flow requested but never
            // given a manager keeps its empty list.
            groupTracks.getOrPut(groupId) { MutableStateFlow(emptyList()) }.value = groupItems

            // Check if any manager is playing
            if (manager.audioMixer.playingState.value) {
                isPlaying = true
            }

            // Simple average of global volumes
            totalVolume += manager.audioMixer.globalVolumeState.value
            managerCount++
        }

        playingTracks.value = tracks
        trackVolumes.value = trackVols
        mixingState.value = if (isPlaying) MixingState.MIXING else MixingState.STOPPED
        // The sleep monitor does not take the app's own sound for the sleeper's.
        synchronized(ActivityFlags.stateLock) { ActivityFlags.playbackActive = isPlaying }
        volume.value = if (managerCount > 0) totalVolume / managerCount else 1f

        // Only start foreground when we start playing
        when (mixingState.value) {
            // startForeground runs only while isNotificationShown is false. refreshState never
            // clears that flag or calls stopForeground, so once playback has begun, later STOPPED
            // refreshes leave the notification in place.
            MixingState.MIXING -> {
                if (!notificationManager.isNotificationShown) {
                    // Id 1001 matches the notify call in updateNotification, so later updates
                    // replace this foreground notification instead of adding another.
                    startForeground(
                        1001,
                        notificationManager.buildNotification(
                            "CloudSleep", "Playing ambient sounds", true,
                            mediaSessionManager.mediaSession?.sessionToken
                        )
                    )
                    notificationManager.isNotificationShown = true
                    Log.d(
                        "AudioNotificationManager",
                        "Foreground active state: ${notificationManager.isNotificationShown}"
                    )
                    Log.d("AudioPlaybackService", "Started foreground service")
                }
            }

            else -> {}
        }

        when (mixingState.value) {
            // Any playback resumes the countdown. When nothing plays, a RUNNING countdown has its
            // job cancelled and is marked PAUSED; copy keeps its other fields, such as the
            // remaining time, for the next resume.
            MixingState.MIXING -> CountdownManager.resumeCountdown()
            else -> {
                val countdown = CountdownManager.state
                if (countdown.value.state == CountdownState.RUNNING) {
                    CountdownManager.countdownJob?.cancel()
                    countdown.value = countdown.value.copy(state = CountdownState.PAUSED)
                }
            }
        }

        val currentActiveGroup = activeGroup.value
        val isCurrentlyPlaying =
            when (mixingState.value) {
                MixingState.MIXING -> true
                else -> false
            }

        // Update media session playback state
        mediaSessionManager.updatePlaybackState(isCurrentlyPlaying)
        // Home-screen widgets show the same state
        WidgetHelper.updatePlayingState(this, isCurrentlyPlaying)
    }


    // Update notification with current track information
     fun updateNotification() {
        // Does nothing until refreshState has started the foreground notification, which also
        // stops the per-manager observers from posting a notification early.
        if (!notificationManager.isNotificationShown) return

        val currentGroup = activeGroup.value

        // Get tracks to format - either from active group or all playing tracks
        val tracksToFormat: List<String>
        val trackCount: Int

        // With an active group, only that group's raw track ids are used for names and the count;
        // without one, names come from the merged playingTracks list.
        if (currentGroup != null) {
            // Get tracks from specific group
            val groupTracks = audioManagers[currentGroup]?.getActiveTracks() ?: emptyList()
            tracksToFormat = groupTracks.map { it.trackId }
            trackCount = groupTracks.size
        } else {
            // Get all tracks from all groups
            val allTracks = playingTracks.value
            tracksToFormat = allTracks.map { it.name }
            trackCount = tracksToFormat.size
        }

        // Get track name for notification title
        val provider = titleProvider
        // With a provider and a group other than SCENE or SOUNDS, the title stays at this default.
        var fullTrackName: String? = "CloudSleep"
        if (provider != null && currentGroup != null) {
            val mainPresenter = provider as MainPresenter
            if (currentGroup == "SCENE") {
                // SCENE takes the shared audio view model's info message, or "Scene Audio" when it
                // is null.
                fullTrackName = mainPresenter.sharedAudioViewModel?.infoMessage?.value ?: "Scene Audio"
            } else if (currentGroup == "SOUNDS") {
                val uiState = mainPresenter.soundsViewModel?.uiState?.value
                fullTrackName = if (uiState != null) {
                    mainPresenter.buildMixName(uiState)
                } else {
                    // Fall back to the last played title
                    MmkvHelper.defaultMMKV.decodeString(
                        "key_last_play_audio_title",
                        "\ud83c\udf27\ufe0f 雨夜静谧"
                    ) ?: "\ud83c\udf27\ufe0f 雨夜静谧"
                }
            }
        } else if (tracksToFormat.isNotEmpty()) {
            // Used only when no provider or no active group is present. One track
            // "sound_rain_light" becomes "Rain light"; two tracks "sound_rain" and "sound_wind"
            // become "rain + wind"; five tracks give "Mix of 5 sounds".
            fullTrackName = when {
                tracksToFormat.size == 1 -> {
                    // Show full name for better readability
                    tracksToFormat[0].replace("sound_", "").replace("_", " ")
                        .replaceFirstChar { it.uppercase() }
                }

                tracksToFormat.size <= 3 -> {
                    // Show up to 3 tracks with separator
                    tracksToFormat.take(3).joinToString(" + ") {
                        it.replace("sound_", "").replace("_", " ")
                    }
                }

                else -> {
                    // Show count for many tracks
                    "Mix of ${tracksToFormat.size} sounds"
                }
            }
        }

        // The subtitle is built only when both a provider and an active group exist; otherwise it
        // is null and displayText falls back to a status line.
        val subtitleText = if (provider != null && currentGroup != null) {
            val mainPresenter = provider as MainPresenter
            // Get subtitle based on active group type
            when (currentGroup) {
                "SCENE" -> {
                    val sharedAudioViewModel = mainPresenter.sharedAudioViewModel
                    val audioState = sharedAudioViewModel?.uiState?.value

                    // Sources are tried in order and the first non-empty one wins: repository
                    // names of the scene tracks, non-numeric scene track names, repository names
                    // of the sounds tracks, names parsed from the info message, and finally a
                    // fixed text.
                    val sceneText = if (audioState != null && sharedAudioViewModel != null) run sceneInfo@{
                        // Try to get names from the audio items of the scene tracks
                        val trackNames = sharedAudioViewModel.tracksFlow?.value?.mapNotNull { track ->
                            if (track.audioId != 0) {
                                val item = mainPresenter.soundsRepository?.findAudioItem(track.audioId)
                                item?.name?.ifBlank { null }
                            } else null
                        }?.distinct()

                        if (!trackNames.isNullOrEmpty()) {
                            return@sceneInfo trackNames.joinToString(" ")
                        }

                        // Use track names that are not just numbers
                        val plainNames = sharedAudioViewModel.tracksFlow?.value?.mapNotNull { track ->
                            track.name.takeIf { name -> name.isNotBlank() && !name.all { it.isDigit() } }
                        }?.distinct()

                        if (!plainNames.isNullOrEmpty()) {
                            return@sceneInfo plainNames.joinToString(" ")
                        }

                        // Try the tracks of the sounds view model
                        val soundNames = mainPresenter.soundsViewModel?.trackFlow?.value?.mapNotNull { track ->
                            if (track.audioId != 0) {
                                val item = mainPresenter.soundsRepository?.findAudioItem(track.audioId)
                                item?.name?.ifBlank { null }
                            } else null
                        }?.distinct()

                        if (!soundNames.isNullOrEmpty()) {
                            return@sceneInfo soundNames.joinToString(" ")
                        }

                        // Parse the info message to get track names
                        val infoMessage = sharedAudioViewModel.infoMessage.value
                        if (infoMessage != null && infoMessage.isNotBlank()) {
                            // The info message is split on "、" and parts containing any digit are
                            // discarded; "rain、wind 2" yields only "rain".
                            val infoNames = infoMessage.split("、")
                                .map { it.trim() }
                                .filter { it.isNotEmpty() && it.none { char -> char.isDigit() } }
                                .distinct()

                            if (infoNames.isNotEmpty()) {
                                return@sceneInfo infoNames.joinToString(" ")
                            }
                        }

                        "助眠音乐"
                    } else {
                        null
                    }

                    // Only a missing UI state or view model reaches this default; once the chain
                    // runs, it always returns some text.
                    sceneText ?: "Scene Audio"
                }

                "SOUNDS" -> {
                    val soundsViewModel = mainPresenter.soundsViewModel
                    val uiState = soundsViewModel?.uiState?.value

                    // The chain runs only when the sounds UI state has playing tracks; otherwise
                    // "Mixed Sounds" is used.
                    val soundsText = if (uiState != null && uiState.playingTracks.isNotEmpty()) run soundsInfo@{
                        // Try to get the actual mix from saved mixes
                        val currentTrackIds = uiState.playingTracks
                        // Ids are ordered by numeric value so the key does not depend on play
                        // order: ["12", "3", "7"] becomes "3-7-12", and ids that are not numbers
                        // sort before the numeric ones.
                        val uniqueMixId = currentTrackIds.sortedBy { it.toIntOrNull() }
                            .joinToString("-") { it.trim() }

                        // Saved mixes are matched by this key, and the matching mix's description
                        // split on "、" becomes the subtitle when it holds any names.
                        val model = mainPresenter.model as LikeViewState
                        val mixFromDb = model.items?.find { it.uniqueMixId == uniqueMixId }

                        // Use the mix description as artist with spaces
                        val mixNames = mixFromDb?.mixDescription?.split("、")
                            ?.map { it.trim() }
                            ?.filter { it.isNotEmpty() }
                        if (!mixNames.isNullOrEmpty()) {
                            return@soundsInfo mixNames.joinToString(" ")
                        }

                        // Fallback to track names from the sounds view model
                        val trackNames = mainPresenter.soundsViewModel?.trackFlow?.value?.mapNotNull { track ->
                            if (track.audioId != 0) {
                                val item = mainPresenter.soundsRepository?.findAudioItem(track.audioId)
                                item?.name?.ifBlank { null }
                            } else null
                        }?.distinct()
                        if (!trackNames.isNullOrEmpty()) {
                            return@soundsInfo trackNames.joinToString(" ")
                        }

                        // Look up names of the playing track IDs
                        val idNames = currentTrackIds.mapNotNull { id ->
                            val audioId = id.toIntOrNull()
                            if (audioId != null) {
                                val item = mainPresenter.soundsRepository?.findAudioItem(audioId)
                                item?.name?.ifBlank { null }
                            } else {
                                null
                            }
                        }.distinct()
                        if (idNames.isNotEmpty()) {
                            idNames.joinToString(" ")
                        } else {
                            // If still no names, show generic message
                            "助眠音乐"
                        }
                    } else {
                        null
                    }

                    soundsText ?: "Mixed Sounds"
                }

                else -> "Nature Sounds"
            }.takeIf { it.isNotBlank() }
        } else {
            null
        }

        // Subtitle from provider, else basic status
        val displayText = subtitleText ?: run {
            // Status text when there is no subtitle: a group suffix plus the track count, so one
            // track in SOUNDS reads "Playing 1 sound (Sounds)". STOPPED carries no suffix.
            val suffix = when (currentGroup) {
                "SCENE" -> " (Scene)"
                "SOUNDS" -> " (Sounds)"
                else -> ""
            }
            when (mixingState.value) {
                MixingState.MIXING -> {
                    if (trackCount == 1) "Playing 1 sound$suffix" else "Playing $trackCount sounds$suffix"
                }

                MixingState.PAUSED -> "Paused$suffix"

                MixingState.STOPPED -> "Stopped"
                else -> "CloudSleep Audio"
            }
        }

        val notificationTitle = fullTrackName ?: "Nature Sounds"

        // Get current playing state
        val currentIsPlaying = mixingState.value == MixingState.MIXING

        Log.d(
            "AudioPlaybackService",
            "updateNotification: activeGroup=$currentGroup, isPlaying=$currentIsPlaying, globalState=${mixingState.value}, title=$fullTrackName, artist=$subtitleText"
        )

        // Update notification with MediaStyle
        if (notificationManager.isNotificationShown) {
            // The rebuilt notification reuses the session token so its media controls stay bound
            // to the same session.
            notificationManager.buildNotification(
                notificationTitle,
                displayText,
                currentIsPlaying,
                mediaSessionManager.mediaSession?.sessionToken
            )
                .also { notification ->
                    notificationManager.notificationManager.notify(1001, notification)
                    Log.d(
                        "AudioNotificationManager",
                        "Notification updated: isPlaying=$currentIsPlaying"
                    )
                }
        }

        // Update MediaSession metadata
        try {
            // The artist field takes the subtitle or "Nature Sounds", never the status line, so
            // the notification text and the session metadata can differ. Failures here are logged
            // without affecting the notification already posted.
            val metadata = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, notificationTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitleText ?: "Nature Sounds")
                .putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    "Sleep & Relaxation"
                )
                .build()

            mediaSessionManager.mediaSession?.setMetadata(metadata)
            Log.d(
                "AudioMediaSessionManager",
                "Metadata updated: title=$notificationTitle, artist=${subtitleText ?: "Nature Sounds"}"
            )
        } catch (e: Exception) {
            Log.e(
                "AudioMediaSessionManager",
                "Error updating metadata",
                e
            )
        }
    }

    /**
     * ACTION_MEDIA_BUTTON is the platform media-button action that handleIntent matches to route
     * key events to the media session.
     */
    companion object {
        /** Read by SoundStateCollector before it refreshes the notification; nothing else uses it. */
        @JvmField
        var sharedState = 0

        const val MEDIA_SESSION_TAG = "AudioPlaybackService"
        const val ACTION_MEDIA_BUTTON = Intent.ACTION_MEDIA_BUTTON
    }
}
