/*
 * Builds and shows a bottom sheet with the details of one recorded audio event, but only if
 * MembershipGate.verify passes and the fragment is still added. The sheet has a fixed header and a
 * height-limited ScrollContainer. The scrolling part holds a play row, summary text, info rows and
 * analyze and delete buttons. The sheet opens fully expanded and cannot be dragged. The views it
 * builds are added to the fragment's per-event lists primaryViews and secondaryViews. The size of
 * each of the three lists is recorded before building, and the dismiss listener trims each list
 * back to that size. Taps are handed to requestPlay, requestAnalyze and requestDelete.
 */
package com.fenritia.cloudsleep.sleepreport

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.fenritia.cloudsleep.membership.MembershipGate
import com.fenritia.cloudsleep.sleepmonitor.db.AudioClip
import com.fenritia.cloudsleep.sleepmonitor.db.SleepSession
import kotlinx.coroutines.launch
import kotlin.math.round
import kotlin.math.roundToInt

/** Shows the detail sheet of an audio event once the membership check passes. */
internal suspend fun SleepReportFragment.requestAudioDetail(
    report: SleepSession,
    event: AudioClip,
) {
    val eventGate = MembershipGate.verify(
        requireActivity(),
        "sleepEventDetails",
        "sleep_report_audio_clip_detail",
    )
    // The gate check suspends, so the fragment may have been detached while it ran. Stop if the
    // gate fails or the fragment is no longer added, because requireContext, requireActivity and
    // resources below need an attached fragment.
    if (!eventGate || !isAdded) return
    val dialog = BottomSheetDialog(requireContext())
    // These are the list sizes before this sheet adds anything. An event with no list yet gives 0.
    // On dismiss, entries beyond these counts are removed, so entries that existed before the
    // sheet opened stay registered.
    val primaryBaseline = primaryViews[event.eventId].orEmpty().size
    val secondaryBaseline = secondaryViews[event.eventId].orEmpty().size
    val tertiaryBaseline = tertiaryViews[event.eventId].orEmpty().size
    var transcriptView: TextView? = null
    // This bottom padding in dp is at least 92 and otherwise topInset plus 68. For example,
    // topInset 30 gives maxOf(92, 98) = 98. For the height below, take a screen of 800 dp,
    // statusBarHeight 24 and topInset 0: the inner maxOf gives maxOf(320, 756) = 756, and
    // subtracting 92 and 100 leaves 564, which is above the 220 floor.
    val bottomSheetPadding = maxOf(92, topInset + 68)
    // Height left for the scrollable part of the sheet, in dp
    val maxDetailHeight = maxOf(
        220,
        maxOf(
            320,
            (resources.displayMetrics.heightPixels / resources.displayMetrics.density).roundToInt() -
                statusBarHeight - 20,
        ) - bottomSheetPadding - 100,
    )
    // The root is a dark panel with only its top corners rounded: the first four radii cover the
    // top-left and top-right corners, and the last four are zero. The bottom padding includes
    // bottomSheetPadding, so the last row sits above that space.
    val content = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(22), dp(20), dp(bottomSheetPadding + 20))
        background = GradientDrawable().apply {
            setColor(Color.rgb(27, 28, 34))
            cornerRadii = floatArrayOf(
                dp(30).toFloat(), dp(30).toFloat(),
                dp(30).toFloat(), dp(30).toFloat(),
                0f, 0f, 0f, 0f,
            )
        }
    }
    // quality supplies the start and end times shown in the header and the duration shown in the
    // info row.
    val quality = qualityOf(event)
    content.addView(
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // accent colors the badge text. The same RGB at alpha 85 is passed as
            // roundedDrawable's third argument.
            val accent = accentColor(event)
            // This is a 22 dp badge whose string depends on eventType: "speech" and "snore" each
            // have their own string, and every other type shares a third one.
            addView(
                viewFactory.textView(
                    when (event.eventType) {
                        "speech" -> getString(2131887614)
                        "snore" -> getString(2131887612)
                        else -> getString(2131887613)
                    },
                    11f,
                    accentColor(event),
                    true,
                ).apply {
                    gravity = Gravity.CENTER
                    background = viewFactory.roundedDrawable(
                        Color.argb(18, 255, 255, 255),
                        11f,
                        Color.argb(85, Color.red(accent), Color.green(accent), Color.blue(accent)),
                    )
                },
                ViewGroup.LayoutParams(dp(22), dp(22)),
            )
            // A width of 0 with weight 1 makes the title column fill the space between the badge
            // and the close button.
            addView(
                LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(12), 0, 0, 0)
                    addView(
                        viewFactory.textView(getString(2131887617, labelFor(event.eventType)), 18f, Color.argb(240, 255, 255, 255), true),
                        viewFactory.matchParams(),
                    )
                    addView(
                        viewFactory.textView(
                            "${formatTime(quality.startTime)} - ${formatTime(quality.endTime)}",
                            12f,
                            requireContext().getColor(2131099700),
                            false,
                        ),
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply { topMargin = dp(4) },
                    )
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(
                viewFactory.textView("×", 28f, Color.argb(209, 255, 255, 255), false).apply {
                    gravity = Gravity.CENTER
                    background = viewFactory.roundedDrawable(Color.argb(20, 255, 255, 255), 19f, null)
                    // Closing goes through dialog.dismiss, so the dismiss listener's cleanup runs.
                    setOnClickListener { dialog.dismiss() }
                },
                ViewGroup.LayoutParams(dp(38), dp(38)),
            )
        },
        viewFactory.matchParams(),
    )

    val scrollContent = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
    }
    // ScrollContainer receives the fragment and maxDetailHeight. The header is added to content
    // rather than here, so it stays fixed while the body scrolls.
    val scrollView = ScrollContainer(this, maxDetailHeight, requireContext()).apply {
        isVerticalScrollBarEnabled = false
        addView(scrollContent, viewFactory.matchParams())
    }

    scrollContent.addView(
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = viewFactory.roundedDrawable(Color.argb(10, 255, 255, 255), 18f, null)
            addView(buildPlayRow(event, dp(24)).apply {
                // requestPlay suspends for its own membership check, so the tap launches it in
                // lifecycleScope.
                setOnClickListener { lifecycleScope.launch { requestPlay(event) } }
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)))
            // The summary text is added to secondaryViews for this event, and its base color is
            // stored in viewColors under the view. The view is also held in transcriptView until
            // the sheet is dismissed.
            transcriptView = viewFactory.textView(summaryOf(event), 12f, requireContext().getColor(2131099700), false).apply {
                setPadding(0, dp(10), 0, 0)
                secondaryViews.getOrPut(event.eventId) { mutableListOf() }.add(this)
                viewColors[this] = requireContext().getColor(2131099700)
            }
            addView(transcriptView, viewFactory.matchParams())
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
    )

    scrollContent.addView(
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                viewFactory.infoRow(getString(2131887648), labelFor(event.eventType)),
                LinearLayout.LayoutParams(0, dp(58), 1f),
            )
            addView(
                viewFactory.infoRow(
                    getString(2131887644),
                    SleepReportFormatter.format(quality.durationMs),
                ),
                LinearLayout.LayoutParams(0, dp(58), 1f).apply { leftMargin = dp(10) },
            )
        },
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(58),
        ).apply { topMargin = dp(16) },
    )

    scrollContent.addView(
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            // The value from decibelsOf is rounded to whole decibels, so 41.6 gives "42dB". Zero
            // or below shows "--".
            addView(
                viewFactory.infoRow(
                    getString(2131887646),
                    decibelsOf(event)
                        .takeIf { it > 0.0 }
                        ?.let { "${round(it).toInt()}dB" }
                        ?: "--",
                ),
                LinearLayout.LayoutParams(0, dp(58), 1f),
            )
            // event.confidence is shown as a percentage: 0.873 gives "87%". Zero or below shows "--".
            addView(
                viewFactory.infoRow(
                    getString(2131887643),
                    event.confidence.takeIf { it > 0.0 }?.let { "${round(it * 100).toInt()}%" } ?: "--",
                ),
                LinearLayout.LayoutParams(0, dp(58), 1f).apply { leftMargin = dp(10) },
            )
        },
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(58),
        ).apply { topMargin = dp(10) },
    )

    // The error row appears only for a failed upload that also has a non-blank error message.
    if (event.uploadStatus == "failed" && event.uploadError.isNotBlank()) {
        scrollContent.addView(
            viewFactory.infoRow(getString(2131887645), event.uploadError),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(58),
            ).apply { topMargin = dp(10) },
        )
    }

    scrollContent.addView(
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            val analyzeButton = viewFactory.textView(getString(2131887772), 15f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                background = viewFactory.roundedDrawable(Color.rgb(107, 141, 255), 23f, null)
                setOnClickListener { requestAnalyze(event) }
            }
            // The analyze button is added to primaryViews for this event. The dismiss listener
            // removes it again by trimming the list back to primaryBaseline.
            primaryViews.getOrPut(event.eventId) { mutableListOf() }.add(analyzeButton)
            addView(
                analyzeButton,
                LinearLayout.LayoutParams(0, dp(46), 1f),
            )
            addView(
                viewFactory.textView(getString(2131887674), 15f, Color.argb(240, 255, 123, 123), true).apply {
                    gravity = Gravity.CENTER
                    background = viewFactory.roundedDrawable(Color.argb(25, 255, 123, 123), 23f, null)
                    setOnClickListener { requestDelete(event, dialog) }
                },
                LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(12) },
            )
        },
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(46),
        ).apply { topMargin = dp(16) },
    )

    content.addView(
        scrollView,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(16) },
    )

    dialog.setContentView(content)
    dialog.show()
    // After show, the window background is made transparent and the content behind is dimmed to
    // 0.48. The sheet frame is also made transparent and wrap-content, so only the rounded panel's
    // own shape and height show.
    dialog.window?.apply {
        setBackgroundDrawableResource(android.R.color.transparent)
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        attributes = attributes.also { it.dimAmount = 0.48f }
    }
    dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.apply {
        setBackgroundColor(Color.TRANSPARENT)
        layoutParams = layoutParams.also { it.height = ViewGroup.LayoutParams.WRAP_CONTENT }
    }
    // Opening fully expanded, together with skipCollapsed and isDraggable false, stops the sheet
    // from settling at a collapsed height or being dragged.
    dialog.behavior.apply {
        state = BottomSheetBehavior.STATE_EXPANDED
        skipCollapsed = true
        isDraggable = false
    }
    // Each list loses entries from its end until it is back to its recorded size. For example, a
    // list that had 1 entry and grew to 2 loses its last entry. Clearing transcriptView drops the
    // sheet's reference to the summary view.
    dialog.setOnDismissListener {
        primaryViews[event.eventId]?.let { views ->
            while (views.size > primaryBaseline) views.removeAt(views.lastIndex)
        }
        secondaryViews[event.eventId]?.let { views ->
            while (views.size > secondaryBaseline) views.removeAt(views.lastIndex)
        }
        tertiaryViews[event.eventId]?.let { views ->
            while (views.size > tertiaryBaseline) views.removeAt(views.lastIndex)
        }
        transcriptView = null
    }

    // If this event is already the one playing, the new play row is matched to the current state.
    // Preparing, playing and paused each pass a different string to updatePlayButton.
    if (playingEventId == event.eventId) {
        updatePlayButton(
            when {
                isPreparing -> 2131887639
                mediaPlayer?.isPlaying == true -> 2131887771
                else -> 2131887774
            },
            event.eventId,
        )
    }
}
