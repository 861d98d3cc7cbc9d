/*
 * Adapts one object to many single-method callback interfaces from media, UI, navigation and
 * networking libraries. Each instance stores a target and an integer kind, both fixed at
 * construction. Every interface method forwards to a private helper that casts target to the type
 * that callback expects. In dispatchEvent, handleActivityResult and drawOnCanvas, kind also picks
 * the branch. The constructor used must therefore match the callback later invoked, or the cast
 * throws ClassCastException.
 */
package app.player.dispatch

import tracks.TrackSelectionInfo
import common.ListenerEvent
import common.LogHelper
import common.MathHelper
import video.FrameReleaseTimer
import mediacodec.CodecInfo
import mediacodec.CodecScorer
import mediacodec.CodecUtil
import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.Display
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.constraintlayout.core.state.Interpolator
import androidx.constraintlayout.core.state.Transition
import androidx.core.os.CancellationSignal
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.FragmentKt
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.SpecialEffectsController
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import clips.Clip
import clips.ClipPlayer
import com.google.android.exoplayer2.M_2
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.e0_2
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.w0_2
import com.google.android.exoplayer2.z_2
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.common.base.h_2
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.utils.CountdownHelper
import com.fenritia.cloudsleep.utils.ViewEffectsHelper as MmkvHelper
import decoder.FrameCounters
import extractor.PositionMapper
import extractor.StreamMetadata
import functions.AdapterListener as BiCallback
import java.io.IOException
import source.LoadData
import source.LoadInfo
import text.CueBatch
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.Util

/**
 * Any instance can be registered as any of these listener types, but only the callback that
 * matches its target type and kind completes without a cast failure.
 */
class DispatchHandler : ListenerEvent, PositionMapper, h_2, CodecScorer, Interpolator,
    InputConnectionCompat.OnCommitContentListener, FragmentResultListener,
    CancellationSignal.OnCancelListener, NavigationBarView.OnItemSelectedListener, AccessibilityViewCommand,
    CanvasCompat.CanvasOperation, ActivityResultCallback<ActivityResult>, EventListener.Factory {
    /**
     * Branch selector read by dispatchEvent, handleActivityResult and drawOnCanvas; other
     * callbacks ignore it.
     */
    @JvmField
    val kind: Int

    /**
     * The object each helper casts and acts on, such as a format, a display helper, a host
     * activity or a view.
     */
    @JvmField
    val target: Any?

    constructor(event: PlaybackEvent?, target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    override fun test(o: Any?): Int {
        return scoreCodec(o)
    }

    override fun apply(obj: Any?): Any? {
        return passThrough(obj)
    }

    fun updateRefreshRate(display: Display?) {
        applyRefreshRate(display)
    }

    override fun create(call: Call): EventListener {
        return createListener(call)
    }

    /**
     * Always yields kind 3, so dispatchEvent takes its kind 3 branch whatever duration is passed.
     */
    constructor(event: PlaybackEvent?, target: Any?, durationMillis: Long) {
        this.kind = 3
        this.target = target
    }

    override fun clampPosition(position: Long): Long {
        return positionToSample(position)
    }

    override fun getInterpolation(f: Float): Float {
        return interpolate(f)
    }

    override fun invoke(obj: Any?) {
        dispatchEvent(obj)
    }

    /**
     * Fixes kind 0 with loadData as target, so dispatchEvent later copies that load's dataType
     * into the listener.
     */
    constructor(event: PlaybackEvent?, loadInfo: LoadInfo?, loadData: LoadData?, error: IOException?, wasCanceled: Boolean) {
        this.kind = 0
        this.target = loadData
    }

    override fun onActivityResult(result: ActivityResult) {
        handleActivityResult(result)
    }

    override fun onCancel() {
        cancelOperation()
    }

    override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        return invoke(inputContentInfo, flags, opts)
    }

    override fun onFragmentResult(key: String, result: Bundle) {
        deliverFragmentResult(key, result)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return selectNavigationItem(item)
    }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return performOnHandle(view, arguments)
    }

    override fun run(canvas: Canvas) {
        drawOnCanvas(canvas)
    }

    // Scores 1 when the codec handles the format's MIME type and supports the format, else 0.
    private fun scoreCodec(o: Any?): Int {
        val codecInfo = o as CodecInfo
        val format = target as M_2
        val mimeType = format.l
        val codecMimeType = codecInfo.mimeType
        if ((codecMimeType == mimeType || codecMimeType == CodecUtil.getCodecMimeType(format)) &&
            codecInfo.isFormatSupported(format, false)
        ) {
            return 1
        }
        return 0
    }

    private fun passThrough(obj: Any?): Any? {
        val clip = obj as Clip?
        target as ClipPlayer
        return clip
    }

    private fun applyRefreshRate(display: Display?) {
        val helper = target as FrameReleaseTimer
        if (display != null) {
            // Derives the frame interval from the display rate, e.g. 60 Hz gives 1e9 / 60 ≈
            // 16,666,666 ns.
            helper.refreshIntervalNs = (1e9 / display.refreshRate).toLong()
            // The offset is 80 percent of the interval by integer arithmetic, e.g. 16,666,666 * 80
            // / 100 = 13,333,332 ns.
            helper.vsyncOffsetNs = helper.refreshIntervalNs * 80L / 100L
        } else {
            LogHelper.warn("VideoFrameReleaseHelper", "Unable to query display refresh rate")
            // Without a display, both fields get the same fixed constant instead of a derived
            // value.
            helper.refreshIntervalNs = -9223372036854775807L
            helper.vsyncOffsetNs = -9223372036854775807L
        }
    }

    private fun createListener(call: Call): EventListener {
        return Util.b(target as EventListener, call)
    }

    private fun positionToSample(position: Long): Long {
        val metadata = target as StreamMetadata
        // Converts microseconds to a sample index and clamps it to the last valid sample. For
        // example, 2,500,000 µs at 44,100 Hz gives 110,250, and any result past totalSamples - 1
        // is cut back to it.
        return MathHelper.clamp(position * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    private fun interpolate(f: Float): Float {
        return Transition.d(target as String, f)
    }

    private fun dispatchEvent(listener: Any?) {
        when (kind) {
            // Records the failing load's data type on the metrics listener.
            0 -> {
                val metrics = listener as PlaybackMetricsListener
                metrics.loadErrorDataType = (target as LoadData).dataType
            }
            // Stores the playback error as the listener's pending error, replacing any earlier
            // value.
            1 -> (listener as PlaybackMetricsListener).pendingError = target as PlaybackException
            // Adds this batch's buffer counts to running totals rather than overwriting them.
            2 -> {
                val metrics = listener as PlaybackMetricsListener
                val counters = target as FrameCounters
                metrics.droppedFrames += counters.droppedBuffers
                metrics.playedFrames += counters.renderedBuffers
            }
            // Only checks the listener type; nothing is called on it.
            3 -> listener as PlaybackListener
            14 -> (listener as w0_2).y(target as e0_2)
            15 -> (listener as w0_2).o(target as TrackSelectionInfo)
            16 -> (listener as w0_2).c(target as CueBatch)
            17 -> (listener as w0_2).y((target as z_2).a.N)
            else -> (listener as w0_2).E(target as Metadata)
        }
    }

    private fun handleActivityResult(activityResult: ActivityResult) {
        when (kind) {
            22, 23 -> {
                // Canceled results and null data start nothing; a null data makes countdownType
                // null, so neither branch below matches.
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    val data = activityResult.data
                    val countdownType = data?.getStringExtra("countdown_type")
                    // Both extras default to 30 when absent, but the preset branch reads minutes
                    // and the custom branch reads total_minutes.
                    val minutes = data?.getIntExtra("minutes", 30)
                    val totalMinutes = data?.getIntExtra("total_minutes", 30)

                    // The host's view model is read; its value is not used here.
                    if (kind == 22) {
                        (target as MainActivity).viewModel
                    } else {
                        (target as SceneFragment).viewModel
                    }
                    when (countdownType) {
                        "preset" -> {
                            minutes?.let {
                                // Minutes become milliseconds, e.g. 45 * 60 * 1000L = 2,700,000
                                // ms. The stored type is written before the countdown starts.
                                val millis = it * 60 * 1000L
                                MmkvHelper.defaultMMKV.encode("countdown_type", "preset")
                                CountdownHelper.start(millis)
                            }
                        }
                        "custom" -> {
                            totalMinutes?.let {
                                val millis = it * 60 * 1000L
                                MmkvHelper.defaultMMKV.encode("countdown_type", "custom")
                                CountdownHelper.start(millis)
                            }
                        }
                    }
                }
            }
            else -> {
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    val data = activityResult.data
                    var totalMinutes = 0
                    if (data != null) {
                        totalMinutes = data.getIntExtra("total_minutes", 0)
                    }
                    // A missing extra defaults to 0, and nothing is returned unless the value is
                    // positive. In that case the activity stays open.
                    if (totalMinutes > 0) {
                        val intent = Intent()
                        intent.putExtra("countdown_type", "custom")
                        intent.putExtra("total_minutes", totalMinutes)
                        val activity: Activity = target as CounterDownActivity
                        // The result must be set before finish so that it reaches the caller.
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                }
            }
        }
    }

    private fun cancelOperation() {
        SpecialEffectsController.Operation.a(target as SpecialEffectsController.Operation)
    }

    /**
     * Forwards the content-commit arguments unchanged with target as the View, and returns the
     * helper's answer as the commit result.
     */
    private fun invoke(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        return InputConnectionCompat.a(target as View, inputContentInfo, flags, opts)
    }

    private fun deliverFragmentResult(key: String, result: Bundle) {
        FragmentKt.a(target as BiCallback, key, result)
    }

    private fun selectNavigationItem(item: MenuItem): Boolean {
        // The returned Boolean decides whether the navigation bar treats the item as selected.
        return NavigationUI.e(target as NavController, item)
    }

    private fun performOnHandle(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return BottomSheetDragHandleView.a(target as BottomSheetDragHandleView, view, arguments)
    }

    private fun drawOnCanvas(canvas: Canvas) {
        // Kind 20 draws through the MaskableFrameLayout helper; every other kind assumes target is
        // a NavigationView.
        if (kind != 20) {
            NavigationView.a(target as NavigationView, canvas)
        } else {
            MaskableFrameLayout.b(target as MaskableFrameLayout, canvas)
        }
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }
}
