/*
 * Shows a non-cancelable confirmation dialog for deleting a collection, built in code rather than
 * from a layout. onCreateView builds a rounded panel with a title and two buttons, and onStart
 * anchors the window to the bottom and slides the panel up into view. Both buttons go through
 * dismiss, which slides the panel out once and then closes the dialog. Only the confirm path sets
 * a fragment result under REQUEST_KEY, carrying the state key read from the arguments.
 */
package com.fenritia.cloudsleep.main.like

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.fenritia.cloudsleep.R

class CollectionDeleteDialogFragment : DialogFragment() {
    /**
     * Created in onCreateView and used by onStart, dismiss and onDestroyView, so none of those may
     * run before the view exists.
     */
    private lateinit var panel: LinearLayout
    /**
     * Set on the first button tap and never cleared, so every later tap is ignored while the exit
     * animation runs.
     */
    private var dismissing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps do not close the dialog, so it can only close through the
        // two buttons and their slide-out animation.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        panel = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Values go through dp, so at density 2.0 the 24 dp side padding becomes 48 px.
            setPadding(dp(24), dp(45), dp(24), dp(45))
            background = GradientDrawable().apply {
                cornerRadius = dp(30).toFloat()
                // Alpha 230 of 255 leaves the dark panel about 90% opaque.
                setColor(Color.argb(230, 12, 13, 13))
                setStroke(dp(1), Color.argb(84, 255, 255, 234))
            }
            addView(TextView(requireContext()).apply {
                text = getString(R.string.CollectionsDeleteTitle)
                textSize = 17f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                includeFontPadding = false
            }, LinearLayout.LayoutParams(-1, -2))
            addView(LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    makeButton(
                        getString(R.string.Cancel),
                        15f,
                        Color.rgb(0, 74, 128),
                        GradientDrawable().apply { cornerRadius = dp(32).toFloat(); setColor(Color.WHITE) }
                    ) { dismiss {} },
                    LinearLayout.LayoutParams(dp(124), dp(44))
                )
                // The weighted spacer takes the leftover width. Inside the 340 dp panel minus 48
                // dp of padding, 292 dp remain, and the 124 dp and 128 dp buttons leave 40 dp
                // between them.
                addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                addView(
                    makeButton(
                        getString(R.string.CollectionsDeleteConfirm),
                        17f,
                        Color.WHITE,
                        GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            intArrayOf(
                                ContextCompat.getColor(context, R.color.like_delete_action_start),
                                ContextCompat.getColor(context, R.color.like_delete_action_end)
                            )
                        ).apply {
                            cornerRadius = dp(32).toFloat()
                        }
                    ) { dismiss(::publishConfirmResult) },
                    LinearLayout.LayoutParams(dp(128), dp(44))
                )
            }, LinearLayout.LayoutParams(-1, dp(44)).apply { topMargin = dp(38) })
        }
        // The full-width wrapper holds the panel at bottom center, 30 dp above the window's lower
        // edge.
        return FrameLayout(requireContext()).apply {
            setPadding(0, 0, 0, dp(30))
            addView(panel, FrameLayout.LayoutParams(dp(340), -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // A transparent window background means only the panel's own rounded drawable is
            // drawn.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setDimAmount(0.3f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // -1 is match parent and -2 is wrap content, so the window spans the width and the
            // panel can center inside it.
            attributes = attributes.apply { width = -1; height = -2 }
        }
        // Runs on every onStart, so the panel starts hidden and 200 dp lower, then rises over 400
        // ms each time the dialog becomes visible again.
        panel.alpha = 0f
        panel.translationY = dp(200).toFloat()
        panel.animate().alpha(1f).translationY(0f).setDuration(400).setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f)).start()
    }

    override fun onDestroyView() {
        // Cancelling stops a pending exit animation, and a cancelled ViewPropertyAnimator does not
        // run its end action. A confirm still in progress therefore publishes nothing.
        panel.animate().cancel()
        super.onDestroyView()
    }

    /** Slides the panel out once, then runs [onEnd]. */
    private fun dismiss(onEnd: () -> Unit) {
        // Returns at once if an exit is already under way, so onEnd runs at most once.
        if (dismissing) return
        dismissing = true
        panel.animate().alpha(0f).translationY(dp(200).toFloat()).setDuration(300)
            .setInterpolator(PathInterpolator(0.4f, 0f, 1f, 1f))
            .withEndAction {
                // onEnd runs before dismissal, while the fragment is still attached to its
                // manager.
                onEnd()
                // Skipped if the fragment is already gone. The state-loss variant still dismisses
                // after the host has saved its state.
                if (isAdded) dismissAllowingStateLoss()
            }
            .start()
    }

    /** Reports the confirmed deletion together with the state key passed in the arguments. */
    private fun publishConfirmResult() {
        // requireArguments throws if no arguments were set. A missing key argument is sent as an
        // empty string, never as null.
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundleOf(RESULT_STATE_KEY to requireArguments().getString(ARG_STATE_KEY).orEmpty())
        )
    }

    /**
     * Each button is a clickable, focusable TextView with its own background drawable and click
     * action.
     */
    private fun makeButton(text: String, size: Float, color: Int, background: GradientDrawable, action: () -> Unit) =
        TextView(requireContext()).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            includeFontPadding = false
            this.background = background
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
        }

    /**
     * Converts dp to px and truncates. For example, 45 dp at density 2.625 is 118.125, which
     * becomes 118 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * The two public keys are for listeners on the parent fragment manager. The private key names
     * the argument that publishConfirmResult reads.
     */
    companion object {
        const val REQUEST_KEY = "CollectionDeleteDialogResult"
        const val RESULT_STATE_KEY = "stateKey"
        private const val ARG_STATE_KEY = "argStateKey"
    }
}
