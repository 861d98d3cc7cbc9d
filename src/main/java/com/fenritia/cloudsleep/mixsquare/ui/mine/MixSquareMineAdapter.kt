/*
 * Renders the "mine" list, which mixes local drafts and the user's posts, into one shared row
 * view. Each bind restyles that row for the item's kind and wires the constructor callbacks to its
 * buttons. The ListAdapter diffs submitted lists with MixSquareDiffCallback. The caller sets
 * selectedKeys and columnCount, which rows read only when bound. While any key is selected, every
 * row's buttons are disabled and dimmed, and the selected rows are dimmed further.
 */
package com.fenritia.cloudsleep.mixsquare.ui.mine

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareDraftItem
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareListItem
import com.fenritia.cloudsleep.mixsquare.mine.MixSquarePostItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import styling.MixSquareStyles
import styling.MixSquareText

/**
 * Drafts get continue and delete callbacks. Posts get two callbacks: one for the edit or status
 * button and one for the tappable area.
 */
class MixSquareMineAdapter(
    private val onDraftClick: (MixSquareLocalDraft) -> Unit,
    private val onDraftDelete: (MixSquareLocalDraft) -> Unit,
    private val onPostClick: (MixSquarePostDto) -> Unit,
    private val onPostActionClick: (MixSquarePostDto) -> Unit,
) : ListAdapter<MixSquareListItem, MixSquareMineAdapter.Holder>(MixSquareDiffCallback) {

    /**
     * Identity keys of items with an operation in progress; an empty set means nothing is busy.
     * Changing it does not refresh rows, so callers must rebind, for example with the "busy"
     * payload.
     */
    var selectedKeys: Set<String> = emptySet()
    /**
     * Passed to every row on each bind, so a new value shows only after the rows rebind, for
     * example with the "columns" payload.
     */
    var columnCount: Int = 1

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): Holder {
        // Both item kinds use the same view. Each bind branch sets visibility and styling for
        // statsRow, editButton, clickArea and moreButton, so a recycled row does not keep the
        // other kind's layout.
        val itemView = MixSquareMineItemView(parent.context)
        return Holder(itemView)
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
    ) {
        val item = getItem(position)
        // isBusy dims only this row, while anyBusy disables the buttons of every row.
        val isBusy = item.identityKey in selectedKeys
        val anyBusy = selectedKeys.isNotEmpty()
        holder.itemView.setColumnCount(columnCount)
        val view = holder.itemView
        when (item) {
            is MixSquareDraftItem -> {
                val draft = item.draft
                view.bindCover(R.string.mixsquare_cover_application_entry_cd, draft.form.cover.displayUri)
                view.statusBadge.text = view.context.getString(R.string.mixsquare_mine_status_draft)
                view.statusBadge.setTextColor(Color.parseColor("#FFE7B0"))
                view.statusBadge.background = MixSquareStyles.badge("#E6402D12", "#B8FFD689", 13f)
                // A blank draft title shows the placeholder string. The row's content description
                // reuses whichever text ends up here.
                view.titleText.text = draft.form.title.ifBlank {
                    view.context.getString(R.string.mixsquare_title_placeholder)
                }
                view.statusDetail.text = view.context.getString(R.string.mixsquare_mine_incomplete_subtitle)
                view.statusDetail.setTextColor(Color.parseColor("#E8C98D"))
                view.recipeText.text = MixSquareText.formatRecipe(
                    view.context.getString(R.string.mixsquare_publish_recipe_k),
                    draft.form.recipe.map { it.audioName },
                )
                // Timestamps of zero or below fall back to the current time, so such a draft shows
                // today's date in yyyy.MM.dd form.
                view.dateText.text = view.context.getString(
                    R.string.mixsquare_mine_updated_format,
                    SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(
                        Date(draft.updatedAt.takeIf { it > 0L } ?: System.currentTimeMillis()),
                    ),
                )
                // Drafts have no stats, so the cover row gets a 12dp top margin instead of the
                // 10dp used for posts.
                view.statsRow.visibility = View.GONE
                (view.coverRow.layoutParams as LinearLayout.LayoutParams).topMargin = MixSquareStyles.dp(12)
                view.moreButton.text = view.context.getString(R.string.mixsquare_mine_continue)
                view.moreButton.setTextColor(Color.parseColor("#F7F3EE"))
                view.moreButton.textSize = 12f
                view.moreButton.background = MixSquareStyles.badge("#0EFFFFFF", "#4DFFFFFF", 24f)
                // Draft actions are always allowed; they are blocked only when some item is busy.
                view.actionsEnabled = true
                view.editButton.text = view.context.getString(R.string.mixsquare_mine_delete_draft)
                view.editButton.setTextColor(Color.parseColor("#E6A4A9"))
                view.editButton.background = MixSquareStyles.badge("#0EFFFFFF", "#94E6A4A9", 24f)
                view.editButton.visibility = View.VISIBLE
                view.clickArea.visibility = View.GONE
                // On draft rows, moreButton continues editing and editButton deletes, while the
                // tap area stays hidden.
                view.moreButton.setOnClickListener { onDraftClick(item.draft) }
                view.editButton.setOnClickListener { onDraftDelete(item.draft) }
                view.contentDescription = view.titleText.text
            }
            is MixSquarePostItem -> {
                val post = item.post
                // Uses the cover image's URL first and falls back to coverImageUrl when that URL
                // is null or blank.
                view.bindCover(R.string.mixsquare_cover_image_fallback_cd, post.coverImage?.url.orEmpty().ifBlank { post.coverImageUrl })
                // Statuses are matched case-insensitively. Any status not listed, including
                // "DELETED", shows the deleted label.
                view.statusBadge.text = view.context.getString(
                    when (post.status.uppercase(Locale.ROOT)) {
                        "PUBLISHED" -> R.string.mixsquare_status_published
                        "PENDING_REVIEW" -> R.string.mixsquare_status_pending_review
                        "REJECTED" -> R.string.mixsquare_status_rejected
                        "ADMIN_TAKEN_DOWN" -> R.string.mixsquare_status_admin_taken_down
                        "AUTHOR_UNPUBLISHED" -> R.string.mixsquare_status_author_unpublished
                        "QUOTA_PAUSED" -> R.string.mixsquare_status_quota_paused
                        else -> R.string.mixsquare_status_deleted
                    },
                )
                view.statusBadge.setTextColor(Color.parseColor(MixSquareStyles.color(post.status)))
                // AUTHOR_UNPUBLISHED has its own label but no badge colours of its own, so it
                // shares the neutral fill and stroke used for unknown statuses.
                view.statusBadge.background = MixSquareStyles.badge(
                    fillColor = when (post.status.uppercase(Locale.ROOT)) {
                        "PUBLISHED" -> "#E60F3730"
                        "PENDING_REVIEW" -> "#E6402D12"
                        "REJECTED" -> "#E64A1822"
                        "ADMIN_TAKEN_DOWN" -> "#E64A1822"
                        "QUOTA_PAUSED" -> "#E6402D12"
                        else -> "#E6181926"
                    },
                    strokeColor = when (post.status.uppercase(Locale.ROOT)) {
                        "PUBLISHED" -> "#B89CEECC"
                        "PENDING_REVIEW" -> "#B8FFD689"
                        "REJECTED" -> "#B8FFAAB8"
                        "ADMIN_TAKEN_DOWN" -> "#B8FFAAB8"
                        "QUOTA_PAUSED" -> "#B8FFD689"
                        else -> "#B8E2DBF4"
                    },
                    radiusDp = 13f,
                )
                view.titleText.text = post.title.ifBlank { view.context.getString(R.string.mixsquare_title_placeholder) }
                view.statusDetail.text = MixSquareStyles.statusText(view.context, post.status, post.unpublishedReason)
                view.statusDetail.setTextColor(Color.parseColor(MixSquareStyles.color(post.status)))
                view.recipeText.text = MixSquareText.formatRecipe(
                    view.context.getString(R.string.mixsquare_publish_recipe_k),
                    post.recipe.map { it.audioName },
                )
                // Keeps only the first 10 characters of publishedAt and turns '-' into '.', so a
                // YYYY-MM-DD prefix reads as YYYY.MM.DD. A null value or one shorter than 10
                // characters shows the unknown label.
                view.dateText.text = view.context.getString(
                    R.string.mixsquare_mine_published_format,
                    post.publishedAt?.takeIf { it.length >= 10 }?.take(10)?.replace('-', '.')
                        ?: view.context.getString(R.string.mixsquare_mine_published_unknown),
                )
                view.playStat.label.text = MixSquareText.formatCount(post.playCount)
                view.likeStat.label.text = MixSquareText.formatCount(post.likeCount)
                view.favoriteStat.label.text = MixSquareText.formatCount(post.favoriteCount)
                view.statsRow.visibility = View.VISIBLE
                (view.coverRow.layoutParams as LinearLayout.LayoutParams).topMargin = MixSquareStyles.dp(10)
                // Deleted and admin-taken-down posts cannot be edited. Their moreButton instead
                // shows the status text in a smaller, muted style.
                view.actionsEnabled = post.status.uppercase(Locale.ROOT).let { status ->
                    status != "DELETED" && status != "ADMIN_TAKEN_DOWN"
                }
                if (view.actionsEnabled) {
                    view.moreButton.text = view.context.getString(R.string.mixsquare_mine_edit)
                    view.moreButton.setTextColor(Color.parseColor("#F7F3EE"))
                    view.moreButton.textSize = 12f
                    view.moreButton.background = MixSquareStyles.badge("#0EFFFFFF", "#4DFFFFFF", 24f)
                } else {
                    view.moreButton.text = MixSquareStyles.statusText(
                        view.context,
                        post.status,
                        post.unpublishedReason,
                    )
                    view.moreButton.setTextColor(Color.parseColor("#7F90A8"))
                    view.moreButton.textSize = 10f
                    view.moreButton.background = MixSquareStyles.badge("#0EFFFFFF", "#2EFFFFFF", 24f)
                }
                view.editButton.visibility = View.GONE
                view.clickArea.visibility = View.VISIBLE
                // The tap area's description uses the raw post title, not the placeholder that
                // titleText may show.
                view.clickArea.contentDescription =
                    view.context.getString(R.string.mixsquare_tab_detail) + "：" + post.title
                // actionsEnabled is read from the view when the click happens, so a row rebound to
                // a blocked post ignores the tap.
                view.moreButton.setOnClickListener {
                    if (view.actionsEnabled) onPostClick(item.post)
                }
                view.clickArea.setOnClickListener { onPostActionClick(item.post) }
                view.contentDescription = view.titleText.text
            }
        }
        // These rules run after either branch. Every button is disabled while anything is busy,
        // and moreButton also needs the row's own actions to be enabled.
        view.moreButton.isEnabled = !anyBusy && view.actionsEnabled
        view.editButton.isEnabled = !anyBusy
        view.clickArea.isEnabled = !anyBusy
        // The selected row drops to 0.45 alpha, other rows drop to 0.72 while something is busy,
        // and all rows return to 1 when nothing is.
        val itemAlpha = when {
            isBusy -> 0.45f
            anyBusy -> 0.72f
            else -> 1f
        }
        view.moreButton.alpha = itemAlpha
        view.editButton.alpha = itemAlpha
        view.clickArea.alpha = itemAlpha
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
        payloads: List<Any?>,
    ) {
        // Busy-state and column changes need a full rebind of the item.
        if (payloads.any { it == "busy" || it == "columns" }) {
            onBindViewHolder(holder, position)
        } else {
            // RecyclerView's default for this overload ignores the payloads and performs a full
            // bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Exposes the row as MixSquareMineItemView, so binding needs no casts.
     */
    class Holder(
        val itemView: MixSquareMineItemView,
    ) : RecyclerView.ViewHolder(itemView)
}
