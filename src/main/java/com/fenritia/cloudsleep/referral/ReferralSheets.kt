package com.fenritia.cloudsleep.referral

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Converts dp to pixels for views built in code. */
class DensityHelper(private val context: Context) {
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}

/** One reward the user earned: its id, what it gave and when. */
data class ReferralReward(val rewardId: String = "", val title: String = "", val days: Int = 0, val createdAt: Long = 0L)

/** A page of records and the cursor of the next page (null on the last one). */
class ReferralRewardsResult(val records: List<Pair<String, String>>, val nextCursor: String?)

/** The pages of a record list loaded so far: records by id, in order, and where the next page starts. */
class PageState {
    var cursor: String? = null
        private set
    var hasMore = true
        private set
    val records = LinkedHashMap<String, String>()

    fun append(page: ReferralRewardsResult) {
        page.records.forEach { (id, text) -> records[id] = text }
        cursor = page.nextCursor
        hasMore = page.nextCursor != null
    }
}

/** A sheet of the referral screen, open for the owner it was opened for. */
class ReferralSheet(val auth: ReferralOwner, private val dialog: Dialog) {
    val isShowing: Boolean get() = dialog.isShowing
    val target: ShareTarget get() = auth

    /** Still open, and still for the signed-in owner. */
    fun valid(): Boolean = dialog.isShowing && auth.isCurrent()
}

/**
 * The referral screen's record sheets: the rewards and the invited friends, a page at a time with a
 * "more" button ([loadRecords]).
 */
class ReferralSheets(val activity: ReferralActivity) {
    val repository: ReferralRepository get() = activity.repository

    fun string(@StringRes res: Int): String = activity.getString(res)

    fun openRewards() = openRecords(R.string.referral_rewards_title, R.string.referral_rewards_empty) { sheet, cursor ->
        fetchRewards(sheet, cursor)
    }

    fun openInvitees() = openRecords(R.string.referral_invitees_title, R.string.referral_invitees_empty) { sheet, cursor ->
        repository.invitees(sheet.auth, cursor)
    }

    private fun openRecords(
        @StringRes title: Int,
        @StringRes empty: Int,
        fetch: suspend (ReferralSheet, String?) -> ReferralRewardsResult,
    ) {
        val dimens = DensityHelper(activity)
        val dialog = Dialog(activity)
        val sheet = ReferralSheet(ReferralOwnerProvider().capture(), dialog)
        fun text(size: Float) = TextView(activity).apply {
            textSize = size
            setTextColor(ContextCompat.getColor(activity, R.color.white))
            setPadding(0, dimens.dp(6), 0, dimens.dp(6))
        }
        val holder = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val status = text(14f)
        val more = text(15f).apply { gravity = Gravity.CENTER; id = R.id.referralRecordsMore }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dimens.dp(20), dimens.dp(16), dimens.dp(20), dimens.dp(16))
            setBackgroundColor(ContextCompat.getColor(activity, R.color.dialog_background))
            addView(text(18f).apply { setText(title); id = R.id.referralRecordsTitle })
            addView(holder)
            addView(status)
            addView(more)
        }
        dialog.setContentView(ScrollView(activity).apply { addView(content) })
        val paging = PageState()
        val busy = Ref.BooleanRef()
        fun load() {
            if (busy.element) return
            busy.element = true
            more.isEnabled = false
            activity.lifecycleScope.launch {
                loadRecords(paging, sheet, { cursor -> fetch(sheet, cursor) }, status, more, busy, holder, dimens, {}, empty)
            }
        }
        more.setOnClickListener { load() }
        dialog.show()
        load()
    }

    /** Lists [records] in [holder], one line each. */
    fun renderRecords(holder: LinearLayout, dimens: DensityHelper, render: (Any?) -> Unit, records: List<String>) {
        holder.removeAllViews()
        records.forEach { record ->
            holder.addView(TextView(activity).apply {
                text = record
                setTextColor(ContextCompat.getColor(activity, R.color.white))
                setPadding(0, dimens.dp(4), 0, dimens.dp(4))
            })
            render(record)
        }
        holder.visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
    }
}
