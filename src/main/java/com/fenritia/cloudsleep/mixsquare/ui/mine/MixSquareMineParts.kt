/*
 * Helpers that MixSquareMineActivity plugs into its list, dialogs and state flow. The diff
 * callback and spacing decoration serve the RecyclerView. DialogKeyListener and PostMoreHandler
 * read the activity's actionInProgress, uiState, bottomSheet and viewModel to decide what a tap or
 * key may do. StateCollector takes each emitted MixSquareMineState and first stores it in uiState,
 * then writes it into the adapter, the header texts, the loading and empty views and the refresh
 * layout. Because of that order, PostMoreHandler's busy check sees the state the collector last
 * received.
 */
package com.fenritia.cloudsleep.mixsquare.ui.mine

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareListItem
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareMineAction
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareMineState
import com.fenritia.cloudsleep.view.visual.MixEmptyReason
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import uikit.Ui

/** Rows are the same row when their identity keys are; a changed draft or post rebinds. */
object MixSquareDiffCallback : DiffUtil.ItemCallback<MixSquareListItem>() {
    /**
     * Equal keys let DiffUtil treat a row as the same row, so it moves or updates that row instead
     * of removing and inserting it; `==` below then decides whether it is rebound.
     */
    override fun areItemsTheSame(oldItem: MixSquareListItem, newItem: MixSquareListItem) = oldItem.identityKey == newItem.identityKey

    override fun areContentsTheSame(oldItem: MixSquareListItem, newItem: MixSquareListItem) = oldItem == newItem
}

/** 12dp between the rows of the list. */
class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 gets no offset, so the first row sits flush and each later row gets 12dp
        // above it; a view being removed reports NO_POSITION (-1) and gets none either.
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = Ui.dp(12)
    }
}

/** Back on a confirmation: refused while its operation runs, else it closes the dialog. */
class DialogKeyListener(private val activity: MixSquareMineActivity, private val dialog: Dialog) : DialogInterface.OnKeyListener {
    override fun onKey(d: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Other keys return false, so the dialog handles them as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        // Only the up event acts, so one press shows one toast or does one dismiss; the down event
        // is still consumed by the return below.
        if (event.action == KeyEvent.ACTION_UP) {
            if (activity.actionInProgress) Toast.makeText(activity, R.string.mix_square_action_in_progress, Toast.LENGTH_SHORT).show()
            else dialog.dismiss()
        }
        // Consuming both back events stops the dialog's own cancel, so it closes only through the
        // dismiss above.
        return true
    }
}

/**
 * A post's more actions, in a bottom sheet: unpublish a published post, republish one its author
 * took down (after confirming) or one the quota paused, and delete any post not taken down.
 */
class PostMoreHandler(private val activity: MixSquareMineActivity) : (MixSquarePostDto) -> Unit {
    override fun invoke(post: MixSquarePostDto) {
        // A non-empty actionType means an action is running, and the tap then opens no sheet.
        if (activity.uiState.actionType.isNotEmpty()) return
        // Uppercasing with Locale.ROOT makes the status match case-insensitive and the same under
        // every device locale.
        val status = post.status.uppercase(Locale.ROOT)
        val sheet = BottomSheetDialog(activity)
        val rows = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(24))
            background = Ui.gradientBackground("#F2081326", "#61FFFFFF", 22f)
        }
        // Every row dismisses the sheet before running its action, so a confirmation opens with no
        // sheet behind it; the cancel row's action is empty and only dismisses.
        fun row(id: Int, textRes: Int, color: String, action: () -> Unit) = rows.addView(TextView(activity).apply {
            this.id = id
            setText(textRes)
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor(color))
            setOnClickListener { sheet.dismiss(); action() }
        }, LinearLayout.LayoutParams(-1, Ui.dp(52)))
        // A status outside these branches gets no publish row at all; for example, "DELETED" shows
        // only cancel, and "ADMIN_TAKEN_DOWN" does the same.
        when (status) {
            "PUBLISHED", "PENDING_REVIEW" -> row(R.id.mix_square_action_unpublish, R.string.mix_square_unpublish, "#F7F3EE") {
                activity.showConfirmation(
                    R.string.mix_square_unpublish_confirm_title, R.string.mix_square_unpublish_confirm_message, R.string.mix_square_unpublish,
                    false, R.string.mix_square_unpublish_success, R.string.mix_square_unpublish_failed,
                ) { activity.viewModel.mineStore.performAction(post.postId, MixSquareMineAction.UNPUBLISH) }
            }
            "AUTHOR_UNPUBLISHED", "REJECTED" -> row(R.id.mix_square_action_republish, R.string.mix_square_republish, "#F7F3EE") {
                activity.showPostConfirmation(post, MixSquareMineAction.REPUBLISH)
            }
            "QUOTA_PAUSED" -> row(R.id.mix_square_action_republish, R.string.mix_square_republish, "#F7F3EE") { activity.performRepublish(post) }
        }
        if (status != "ADMIN_TAKEN_DOWN" && status != "DELETED") {
            row(R.id.mix_square_action_delete, R.string.delete, "#E6A4A9") { activity.showPostConfirmation(post, MixSquareMineAction.DELETE) }
        }
        row(R.id.mix_square_action_cancel, R.string.cancel, "#B2BECE") {}
        sheet.setContentView(rows)
        // Any sheet already tracked is closed before the new one replaces it, so the activity
        // keeps a reference to one sheet at most.
        activity.bottomSheet?.dismiss()
        activity.bottomSheet = sheet
        sheet.show()
    }
}

/** Shows each state of the store: the rows, counts, the loading and empty states and the refresh's end. */
class StateCollector(private val activity: MixSquareMineActivity) : FlowCollector<MixSquareMineState> {
    override suspend fun emit(value: MixSquareMineState) = with(activity) {
        uiState = value
        val items = value.items
        // A selected id "abc" gives the key set {"post:abc"}, and an empty id gives an empty set.
        adapter.selectedKeys = setOfNotNull(value.selectedPostId.takeIf { it.isNotEmpty() }?.let { "post:$it" })
        // The callback runs once the diff is applied, and the "busy" payload reaches every row,
        // including rows whose contents compared equal and so were not rebound.
        adapter.submitList(items) { adapter.notifyItemRangeChanged(0, adapter.itemCount, "busy") }
        countText.text = value.total.toString()
        val quota = value.publicQuota
        // INVISIBLE rather than GONE keeps the row's space, so the header does not shift when a
        // quota arrives.
        titleRow.visibility = if (quota != null) View.VISIBLE else View.INVISIBLE
        if (quota != null) {
            // The server's remaining count wins; without it, limit minus used is floored at 0, so
            // limit 5 with 7 used shows 0.
            val remaining = quota.remaining ?: (quota.limit - quota.used).coerceAtLeast(0)
            titleText.text = remaining.toString()
            subtitleText.text = getString(R.string.mix_square_mine_quota_format, remaining, quota.limit)
        }
        val empty = items.isEmpty()
        // The loading row shows only when the list is empty, so a reload over existing rows keeps
        // them on screen.
        loadingRow.visibility = if (value.loading && empty) View.VISIBLE else View.GONE
        progressBar.visibility = if (value.loadingMore) View.VISIBLE else View.GONE
        // Rows on screen or a load in progress mean no empty view at all; otherwise it is an error
        // when errorMessage is set, else plain empty. The empty text is passed only in the
        // plain-empty case.
        emptyState.render(
            when {
                !empty || value.loading -> MixEmptyReason.NONE
                value.errorMessage != null -> MixEmptyReason.ERROR
                else -> MixEmptyReason.EMPTY
            },
            if (empty && value.errorMessage == null) getString(R.string.mix_square_mine_empty) else null,
        )
        // A pull-to-refresh ends only after loading stops, with zero delay, and reports success
        // exactly when there is no errorMessage.
        if (!value.loading && refreshLayout.state == com.scwang.smart.refresh.layout.constant.RefreshState.Refreshing) {
            refreshLayout.finishRefresh(0, value.errorMessage == null, null)
        }
    }
}
