package com.fenritia.cloudsleep.sleepmonitor

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import com.fenritia.cloudsleep.sleepmonitor.db.SleepDatabase
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The sleep monitor screen: start (after the onboarding, the first time, and the microphone
 * permission), the running night's status and time, its sleep sound, and stop. Its work stands in
 * the files beside it (refresh, observeRunningState, stop, sendStop, ...).
 */
class SleepMonitorFragment : Fragment() {

    /** The stop button, greyed while a stop is under way. */
    class StopButton(context: android.content.Context) : Button(context) {
        fun setDisabled(disabled: Boolean) {
            isEnabled = !disabled
            alpha = if (disabled) 0.5f else 1f
        }
    }

    /** Running (0) or stopping (1). */
    class ProgressIndicator(context: android.content.Context) : ProgressBar(context) {
        var state = 0
            private set

        fun setState(value: Int) {
            state = value
            isIndeterminate = value == 1
        }
    }

    val db: SleepDatabase by lazy { SleepDatabase.getInstance(requireContext()) }
    /** The host's sounds player: what plays there changes the sleep sound button. */
    val soundsViewModel = activityViewModels<SoundsSharedAudioViewModel>()
    val emptyState by lazy { EmptyStateFactory(requireContext()) }
    var generation = 0
    var isRunning = false
    var stopping = false
    var stopRequested = false
    var sessionId: String? = null
    var startedAt = 0L
    var statusLabel = ""
    var displayName = ""
    val currentUserId: String get() = UserSession.currentUserId()
    var statusText: TextView? = null
    var timeText: TextView? = null
    var startButton: Button? = null
    var stopButton: StopButton? = null
    var soundButton: Button? = null
    var progressIndicator: ProgressIndicator? = null
    var dialog: Dialog? = null
    private var busy = false
    /** The reconcile of onResume; a start made meanwhile supersedes it. */
    private var resumeJob: Job? = null
    private val handler = Handler(Looper.getMainLooper())
    private val backHandler = OnBackPressedHandler(this)
    private val ticker = object : Runnable {
        override fun run() {
            if (!isRunning || !isAdded) return
            timeText?.text = timeMessage()
            handler.postDelayed(this, 1_000L)
        }
    }
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startService() else showMessage(getString(R.string.sleep_monitor_microphone_needed))
    }

    fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(24.dp(), 48.dp(), 24.dp(), 24.dp())
        }
        statusText = emptyState.createText("", 20f, context.getColor(R.color.white), 1).also { column.addView(it) }
        timeText = emptyState.createText("", 36f, context.getColor(R.color.white), 0).also { column.addView(it) }
        progressIndicator = ProgressIndicator(context).also { column.addView(it) }
        startButton = Button(context).apply {
            id = R.id.sleepMonitorStart
            text = getString(R.string.sleep_monitor_start)
            setOnClickListener { start() }
        }.also { column.addView(it) }
        soundButton = Button(context).apply {
            id = R.id.sleepMonitorSound
            text = getString(R.string.sleep_monitor_sound)
            setOnClickListener { toggleSound() }
        }.also { column.addView(it) }
        stopButton = StopButton(context).apply {
            id = R.id.sleepMonitorStop
            text = getString(R.string.action_stop)
            setOnClickListener { viewLifecycleOwner.lifecycleScope.launch { stop() } }
        }.also { column.addView(it) }
        return FrameLayout(context).apply {
            id = R.id.sleepMonitorRoot
            setBackgroundColor(context.getColor(R.color.night_background))
            addView(column)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backHandler)
        childFragmentManager.setFragmentResultListener(SleepMonitorOnboardingFragment.RESULT_KEY, viewLifecycleOwner) { _, result ->
            if (result.getString("result") == "start") {
                ViewEffectsHelper.defaultMMKV.encode(ONBOARDED, true)
                start()
            }
        }
        generation++
        val expected = generation
        resetState(true)
        viewLifecycleOwner.lifecycleScope.launch { observeRunningState(expected) }
        viewLifecycleOwner.lifecycleScope.launch { observeSoundsAndAudio() }
    }

    override fun onResume() {
        super.onResume()
        resumeJob = viewLifecycleOwner.lifecycleScope.launch {
            refresh()
            checkMembership()
            updateDisplayName(currentUserId)
        }
    }

    override fun onDestroyView() {
        handler.removeCallbacks(ticker)
        dialog?.dismiss()
        statusText = null
        timeText = null
        startButton = null
        stopButton = null
        soundButton = null
        progressIndicator = null
        super.onDestroyView()
    }

    /** The first start shows the onboarding; then the microphone permission, then the service. */
    private fun start() {
        if (isRunning) return
        if (!ViewEffectsHelper.defaultMMKV.decodeBool(ONBOARDED, false)) {
            if (childFragmentManager.findFragmentByTag(ONBOARDING) == null) {
                childFragmentManager.beginTransaction().add(R.id.sleepMonitorRoot, SleepMonitorOnboardingFragment(), ONBOARDING).commit()
            }
            return
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            microphone.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        startService()
    }

    private fun startService() {
        resumeJob?.cancel()
        ContextCompat.startForegroundService(requireContext(), Intent(requireContext(), SleepMonitorService::class.java))
        restoreRunning(System.currentTimeMillis())
    }

    private fun toggleSound() {
        val host = activity as? MainActivity ?: return showMessage(getString(R.string.sleep_monitor_running_sound_unavailable))
        if (busy) return
        val playing = host.soundsSharedViewModel.hasActiveSounds()
        viewLifecycleOwner.lifecycleScope.launch { toggleRunningSleepSound(getString(R.string.sleep_monitor_sound) to playing, host) }
    }

    fun statusMessage(): String = when {
        isRunning -> statusLabel
        displayName.isNotBlank() -> getString(R.string.sleep_monitor_idle_named, displayName)
        else -> getString(R.string.sleep_monitor_idle)
    }

    fun timeMessage(): String {
        if (startedAt <= 0L) return ""
        val seconds = ((System.currentTimeMillis() - startedAt) / 1000L).coerceAtLeast(0L)
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun updateButtons() {
        startButton?.visibility = if (isRunning) View.GONE else View.VISIBLE
        stopButton?.visibility = if (isRunning) View.VISIBLE else View.GONE
        stopButton?.setDisabled(stopping)
        soundButton?.visibility = if (isRunning) View.VISIBLE else View.GONE
        soundButton?.isEnabled = !busy
        progressIndicator?.visibility = if (isRunning) View.VISIBLE else View.GONE
        backHandler.isEnabled = isRunning
    }

    fun resetState(idle: Boolean) {
        isRunning = false
        stopping = false
        stopRequested = false
        if (idle) {
            sessionId = null
            startedAt = 0L
        }
        statusLabel = ""
        handler.removeCallbacks(ticker)
        progressIndicator?.setState(0)
        statusText?.text = statusMessage()
        timeText?.text = ""
        updateButtons()
    }

    fun restoreRunning(startedAt: Long) {
        isRunning = true
        this.startedAt = startedAt
        statusLabel = getString(if (stopping) R.string.sleep_monitor_status_stopping else R.string.sleep_monitor_status_monitoring)
        statusText?.text = statusMessage()
        timeText?.text = timeMessage()
        updateButtons()
        refreshTimer()
    }

    fun refreshTimer() {
        handler.removeCallbacks(ticker)
        if (isRunning) handler.post(ticker)
    }

    fun showMessage(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    fun showError(message: String) {
        statusLabel = message.ifBlank { getString(R.string.sleep_monitor_start_failed) }
        statusText?.text = statusLabel
    }

    /** The night is kept: the screen says so, with its length. */
    fun showCompleted(id: String) {
        val length = timeMessage()
        resetState(false)
        sessionId = id
        statusText?.text = getString(R.string.sleep_monitor_completed)
        timeText?.text = length
    }

    /** Sends [action] (STOP) to the service, then waits for the session to end. */
    fun dispatchAction(action: String) {
        stopRequested = true
        stopping = true
        stopButton?.setDisabled(true)
        progressIndicator?.setState(1)
        statusLabel = getString(R.string.sleep_monitor_status_stopping)
        statusText?.text = statusLabel
        requireContext().startService(Intent(requireContext(), SleepMonitorService::class.java).setAction(action))
        val target = sessionId
        viewLifecycleOwner.lifecycleScope.launch { sendStop(target, action) }
    }

    fun setBusy(value: Boolean) {
        busy = value
        soundButton?.isEnabled = !value
    }

    /** Back while the night is recorded leaves the app in the background, monitoring on. */
    fun handleBack() {
        if (dialog?.isShowing == true) dialog?.dismiss() else requireActivity().moveTaskToBack(true)
    }

    companion object {
        private const val ONBOARDED = "sleep_monitor_onboarded"
        private const val ONBOARDING = "sleep_monitor_onboarding"
    }
}
