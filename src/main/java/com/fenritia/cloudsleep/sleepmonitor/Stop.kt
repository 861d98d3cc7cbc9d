/*
 * Handles a stop request. A repeated request, or a last session that is finished, failed or
 * errored, resets the screen or shows the completion screen. Runs of 30 minutes or more dispatch
 * the STOP action at once, and shorter runs get a confirmation dialog built in code. The dialog is
 * held in the fragment's dialog field so only one shows at a time. Its dismiss listener clears
 * that field only if the field still holds that same dialog.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.app.Dialog
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.fenritia.cloudsleep.R

internal suspend fun SleepMonitorFragment.stop() {
    // A request made while stopRequested is already set is treated as finished and resets the
    // screen.
    if (stopRequested) {
        resetState(true)
        return
    }
    // While the service is already stopping, further taps do nothing.
    if (stopping) return
    val userId = db.currentUserId()
    // Adopts the active session's id when it has one, so the lookups below and the dispatched stop
    // use it.
    val session =
        db
            .dao()
            .getActiveSession(userId)
            ?.also { active -> active.sessionId?.let { sessionId = it } }
    // With no active session, the stored state of the last known id decides. COMPLETED shows the
    // summary, and FAILED, REMOVED or any recorded service error resets. Otherwise it falls
    // through to the duration check.
    if (session == null) {
        val stored = sessionId?.let { db.dao().getSession(it, userId) }
        if (stored != null && stored.status == "COMPLETED") {
            showCompleted(stored.sessionId)
            return
        }
        if (stored?.status == "FAILED" || stored?.status == "REMOVED") {
            resetState(true)
            return
        }
        val lastError = SleepMonitorService.lastErrorMessage(requireContext())
        if (lastError.isNotBlank()) {
            resetState(true)
            return
        }
    }
    val now = System.currentTimeMillis()
    // Takes the longer elapsed time from the database start and the fragment's own startedAt, each
    // ignored when not positive. Example: a session started 40 minutes ago with startedAt 0 gives
    // 2,400,000 ms, which meets the 1,800,000 ms threshold.
    val duration =
        maxOf(
            session?.startedAt?.takeIf { it > 0L }?.let { now - it } ?: 0L,
            startedAt.takeIf { it > 0L }?.let { now - it } ?: 0L,
        )
    // Runs of at least 30 minutes stop right away; shorter ones ask for confirmation first.
    if (duration.coerceAtLeast(0L) >= 1_800_000L) {
        dispatchAction("com.fenritia.cloudsleep.sleepmonitor.STOP")
        return
    }
    // Only one confirmation dialog at a time; a tap while it shows is ignored.
    if (dialog?.isShowing == true) return
    val sheet = Dialog(requireContext())
    // Back presses and outside taps do not close it; only the two buttons do.
    sheet.setCancelable(false)
    val card =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(22.dp(), 28.dp(), 22.dp(), 22.dp())
            // Rounded card background in the surface_1 color.
            background =
                emptyState.roundedBackground(
                    requireContext().getColor(R.color.surface_1),
                    26f,
                    null,
                )
            // A software layer is used so the paint's shadow layer is drawn: 28dp blur, offset
            // 12dp down, black at alpha 61 of 255.
            setLayerType(View.LAYER_TYPE_SOFTWARE, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                setShadowLayer(28.dp().toFloat(), 0f, 12.dp().toFloat(), Color.argb(61, 0, 0, 0))
            })
            addView(
                emptyState
                    .createText(
                        getString(R.string.sleep_monitor_stop_hint_title),
                        20f,
                        requireContext().getColor(R.color.text_primary),
                        1,
                    ).apply { gravity = Gravity.CENTER },
                EmptyStateFactory.wrapContentParams(),
            )
            addView(
                emptyState
                    .createText(
                        getString(R.string.sleep_monitor_stop_hint_message),
                        14f,
                        requireContext().getColor(R.color.text_secondary),
                        0,
                    ).apply {
                        gravity = Gravity.CENTER
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        emptyState.applyHorizontalInset(this, 22)
                    },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 8.dp() },
            )
            // Button row holding two equal-weight 46dp buttons, with the second 12dp from the
            // first.
            addView(
                LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        Button(requireContext()).apply {
                            text = getString(R.string.action_cancel)
                            isAllCaps = false
                            textSize = 15f
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            setTextColor(requireContext().getColor(R.color.text_primary))
                            // Minimum sizes, padding, tint and state animator are cleared so
                            // platform button styling does not override the rounded background and
                            // fixed 46dp height.
                            minWidth = 0
                            minimumWidth = 0
                            minHeight = 0
                            minimumHeight = 0
                            includeFontPadding = false
                            gravity = Gravity.CENTER
                            backgroundTintList = null
                            setPadding(0, 0, 0, 0)
                            background =
                                emptyState.roundedBackground(
                                    requireContext().getColor(R.color.surface_2),
                                    23f,
                                    null,
                                )
                            stateListAnimator = null
                            // Cancel only closes the dialog; nothing is dispatched.
                            setOnClickListener { sheet.dismiss() }
                        },
                        LinearLayout.LayoutParams(0, 46.dp(), 1f),
                    )
                    addView(
                        Button(requireContext()).apply {
                            text = getString(R.string.action_stop)
                            isAllCaps = false
                            textSize = 15f
                            typeface = Typeface.DEFAULT_BOLD
                            setTextColor(Color.WHITE)
                            minWidth = 0
                            minimumWidth = 0
                            minHeight = 0
                            minimumHeight = 0
                            includeFontPadding = false
                            gravity = Gravity.CENTER
                            backgroundTintList = null
                            setPadding(0, 0, 0, 0)
                            background =
                                emptyState.roundedBackground(
                                    Color.rgb(36, 107, 254),
                                    23f,
                                    null,
                                )
                            stateListAnimator = null
                            // Closes the confirmation, then sends the same STOP action used for
                            // long runs.
                            setOnClickListener {
                                sheet.dismiss()
                                dispatchAction("com.fenritia.cloudsleep.sleepmonitor.STOP")
                            }
                        },
                        LinearLayout.LayoutParams(0, 46.dp(), 1f).apply { leftMargin = 12.dp() },
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    46.dp(),
                ).apply { topMargin = 18.dp() },
            )
        }
    sheet.setContentView(
        FrameLayout(requireContext()).apply {
            // The 40dp top and bottom padding keeps the centered 320dp-wide card off the screen
            // edges.
            setPadding(0, 40.dp(), 0, 40.dp())
            addView(card, FrameLayout.LayoutParams(320.dp(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        },
    )
    // The transparent window background lets only the rounded card show, while the area behind is
    // dimmed to 0.46.
    sheet.window?.setBackgroundDrawableResource(android.R.color.transparent)
    sheet.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    sheet.window?.attributes = sheet.window?.attributes?.apply { dimAmount = 0.46f }
    // Compares by identity, so dismissing an older dialog cannot clear a newer one stored in the
    // field.
    sheet.setOnDismissListener {
        if (dialog === sheet) dialog = null
    }
    dialog = sheet
    sheet.show()
    // The window spans the full width with content height, and the FrameLayout centers the card
    // inside it.
    sheet.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )
}
