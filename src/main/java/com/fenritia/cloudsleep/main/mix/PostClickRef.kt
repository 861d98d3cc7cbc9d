/*
 * Opens the detail screen for a tapped feed post. It holds the fragment's opening gate while the
 * launch is attempted. When the tapped card is laid out and animations are enabled, the card's
 * screen bounds go into the intent for a shared entrance. In that case the default activity
 * transition is also suppressed. Any path that starts nothing releases the gate again.
 */
package com.fenritia.cloudsleep.main.mix

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Build
import android.view.View
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareDetailActivity

class PostClickRef(private val handler: DiscoveryFeedClickHandler) : (MixSquarePostDto, View) -> Unit {
        override fun invoke(post: MixSquarePostDto, anchor: View) {
            val frag = handler.fragment
            val gate = frag.resumeGate
            // Only one detail screen may be opening at a time; the flag is released if nothing was started
            if (!gate.opening.compareAndSet(false, true)) return
            var started = true
            val postId = post.postId
            if (!postId.isBlank() && frag.isAdded) {
                val intent = Intent(frag.requireContext(), MixSquareDetailActivity::class.java)
                    .putExtra("mix_square_post_id", postId.trim())
                // Bounds are only meaningful when the card is attached, shown and has a non-zero
                // size.
                val sourceBoundsAvailable = anchor.isAttachedToWindow && anchor.isShown && anchor.width > 0 && anchor.height > 0
                // The system animator setting can only be queried from API O (Android 8.0) onward.
                // Earlier versions are treated as having animations on.
                if (
                    sourceBoundsAvailable &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())
                ) {
                    // Screen coordinates give the source rectangle. A card at left 100 and 300 px
                    // wide reports right 400.
                    val location = IntArray(2).also(anchor::getLocationOnScreen)
                    intent
                        .putExtra("mix_square_source_left", location[0])
                        .putExtra("mix_square_source_top", location[1])
                        .putExtra("mix_square_source_right", location[0] + anchor.width)
                        .putExtra("mix_square_source_bottom", location[1] + anchor.height)
                    // A failed start in this path is caught and counts as not started, which
                    // releases the gate.
                    started = runCatching {
                        frag.startActivity(intent)
                        // Nested so that a failure to override the transition still counts as a
                        // successful start.
                        runCatching { frag.requireActivity().overridePendingTransition(0, 0) }
                        true
                    }.getOrDefault(false)
                } else {
                    frag.startActivity(intent)
                }
            } else {
                // A blank post id or a detached fragment opens nothing.
                started = false
            }
            if (!started) gate.opening.set(false)
        }
    }
