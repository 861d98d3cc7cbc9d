/*
 * Shows a floating dialog that offers to continue, delete or discard an existing publish draft,
 * with a countdown on its dismiss button. Button clicks go to the activity-scoped
 * MixSquarePublishViewModel. The dialog redraws from its uiStateFlow while at least STARTED, and
 * closes itself once the state no longer asks for the draft sheet. The binding exists only between
 * onCreateView and onDestroyView, and the window styling is applied again on each onStart.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.DialogMixSquarePublishDraftBinding
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class MixSquarePublishDraftDialog : DialogFragment() {
    /**
     * Null outside the view's lifetime, and vb throws if read then, so vb is only touched from
     * onViewCreated and from the collector tied to viewLifecycleOwner.
     */
    private var binding: DialogMixSquarePublishDraftBinding? = null
    private val vb get() = requireNotNull(binding)
    /**
     * Kept so later state emissions do not restart a running countdown, and so it can be cancelled
     * when the view goes away.
     */
    private var progressAnimator: ObjectAnimator? = null

    /**
     * Scoped to the hosting activity, so everything in that activity that uses activityViewModels
     * shares this one instance.
     */
    private val vm: MixSquarePublishViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogMixSquarePublishDraftBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }
    override fun onDestroyView() {
        // Cancelled before the binding is cleared so the animator stops driving a progress bar
        // that belongs to the destroyed view.
        progressAnimator?.cancel()
        progressAnimator = null
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            }
            // Dims what is behind the dialog by 0.74, and on Android 12 and later also blurs it
            // with a 10dp radius converted to pixels.
            window.attributes = window.attributes.apply {
                dimAmount = 0.74f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    blurBehindRadius = (10f * resources.displayMetrics.density).roundToInt()
                }
            }
            // Width: screen width minus margins, at least 1px, capped at 420dp
            val maxWidth = (resources.displayMetrics.density * 420f).roundToInt()
            val margins = (resources.displayMetrics.density * 36f).roundToInt()
            // For example, at density 2 and a 720px screen: margins are 72px, available is 648px
            // and the cap is 840px, so the dialog is 648px wide.
            val available = (resources.displayMetrics.widthPixels - margins).coerceAtLeast(1)
            window.setLayout(available.coerceAtMost(maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vb.dismissButton.setOnClickListener { dismiss() }
        vb.continueButton.setOnClickListener { vm.continuePublish(null) }
        vb.deleteButton.setOnClickListener { vm.deleteDraft() }
        vb.discardButton.setOnClickListener { vm.discardDraftAndContinue() }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.uiStateFlow.collect { st ->
                    if (!st.showDraftSheet) {
                        dismiss()
                        return@collect
                    }
                    // Rounds the remaining milliseconds up to whole seconds: 1500 gives 2, 1000
                    // gives 1, 1 gives 1 and 0 gives 0.
                    vb.dismissButton.text = getString(R.string.mixsquare_publish_draft_sheet_countdown, ((st.countMillis + 999) / 1000).toInt())
                    // Circular mode shows an indeterminate bar. Otherwise the bar drains linearly
                    // from 10000 to 0 over the countMillis taken from the state when the animation
                    // starts.
                    if (st.countCircular) vb.progressBar.isIndeterminate = true else {
                        vb.progressBar.isIndeterminate = false
                        vb.progressBar.max = 10000
                        vb.progressBar.progressDrawable.level = 10000
                        // Only one animation runs at a time, so updates that arrive while it runs
                        // change the label but not the bar's timing.
                        if (progressAnimator?.isRunning != true) {
                            progressAnimator = ObjectAnimator.ofInt(vb.progressBar, "progress", 10000, 0).apply {
                                duration = st.countMillis
                                interpolator = LinearInterpolator()
                                start()
                            }
                        }
                    }
                }
            }
        }
    }
}
