/*
 * Builds the referral screen's record and share dialogs in code. Each dialog gets a ReferralSheet
 * that ties it to the owner captured when it opened, and results are shown only while that sheet
 * is valid. Rewards load through ReferralRewardsPresenter, where each load is numbered and only
 * the latest one lands. Invitees load through openRecords, which keeps a local PageState and a
 * busy flag around loadRecords. The share sheet fetches the owner's page once, has ShareGenerator
 * make the link and poster, and hands the poster to shareUseFile; dismissing it cancels its
 * tracked jobs and releases the poster through ShareUtils.deleteFile.
 */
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
import android.widget.Toast
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/** Converts dp to pixels for views built in code. */
class DensityHelper(private val context: Context) {
    /**
     * Adding 0.5f before truncating rounds to the nearest pixel for the non-negative values passed
     * here: 5dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}

/** One reward the user earned: its id, what it gave and when. */
data class ReferralReward(val rewardId: String = "", val title: String = "", val days: Int = 0, val createdAt: Long = 0L)

/** A page of records and the cursor of the next page (null on the last one). */
class ReferralRewardsResult(val records: List<Pair<String, String>>, val nextCursor: String?)

/** The pages of a record list loaded so far: records by id, in order, and where the next page starts. */
class PageState {
    /**
     * Only append changes cursor and hasMore; hasMore starts true so the first load is allowed.
     */
    var cursor: String? = null
        private set
    var hasMore = true
        private set
    /**
     * Records are keyed by id in insertion order. An id repeated on a later page keeps its first
     * position but takes the newer text: pages [a, b] then [b, c] give a, b, c with b's text from
     * page two.
     */
    val records = LinkedHashMap<String, String>()
    val rewards: Map<String, String> get() = records

    fun append(page: ReferralRewardsResult) {
        page.records.forEach { (id, text) -> records[id] = text }
        cursor = page.nextCursor
        // Paging ends only on a null nextCursor; a page with no records but a cursor still leaves
        // hasMore true.
        hasMore = page.nextCursor != null
    }
}

/** A sheet of the referral screen, open for the owner it was opened for. */
class ReferralSheet(val auth: ReferralOwner, private val dialog: Dialog) {
    val isShowing: Boolean get() = dialog.isShowing
    val target: ShareTarget get() = auth

    /**
     * The Boolean property's getter already compiles to isShowing(), so this function needs
     * another JVM name to avoid a signature clash.
     */
    @JvmName("isShowingNow")
    fun isShowing(): Boolean = dialog.isShowing

    /** The owner's code and name that the share sheet shares (set once its page is fetched). */
    var campaign = ReferralEnrollment("", "")

    /** Still open, and still for the signed-in owner. */
    fun valid(): Boolean = dialog.isShowing && auth.isCurrent()

    fun isOpen(): Boolean = valid()
}

typealias ReferralSheetState = ReferralSheet

/**
 * The referral screen's record sheets: the rewards and the invited friends, a page at a time with a
 * "more" button ([loadRecords]).
 */
class ReferralSheets(val activity: ReferralActivity) {
    /**
     * Read from the activity on every access rather than stored.
     */
    val repository: ReferralRepository get() = activity.repository

    fun string(@StringRes res: Int, vararg args: Any): String = activity.getString(res, *args)

    /**
     * Same as string; both format the resource with args.
     */
    fun text(@StringRes res: Int, vararg args: Any): String = activity.getString(res, *args)

    /** The rewards, a page at a time through [ReferralRewardsPresenter]; a failed load offers to start over. */
    fun openRewards() {
        val views = recordsDialog(R.string.referral_rewards_title)
        val more = views.more
        val presenter = ReferralRewardsPresenter(this, views.sheet, activity.lifecycleScope) { state ->
            renderRecords(views.holder, views.dimens, {}, state.rewards)
            // An error wins over every other status; empty wins over end. With no rewards and
            // hasMore false, the empty message is shown rather than the end message.
            views.status.text = when {
                state.error != null -> Errors.message(activity, state.error, false)
                state.rewards.isEmpty() -> string(R.string.referral_rewards_empty)
                !state.hasMore -> string(R.string.referral_records_end)
                else -> ""
            }
            views.status.visibility = if (views.status.text.isEmpty()) View.GONE else View.VISIBLE
            // After an error the button stays visible even with nothing more, and its label
            // changes to retry.
            more.visibility = if (state.hasMore || state.error != null) View.VISIBLE else View.GONE
            more.setText(if (state.error != null) R.string.referral_records_retry else R.string.referral_records_more)
            // Every render re-enables the button that a click disabled.
            more.isEnabled = true
        }
        more.setOnClickListener {
            // Disabled at once so repeated taps do nothing until the next render.
            more.isEnabled = false
            // After a failure the list starts over from the first page; otherwise loadMore itself
            // skips when a load is running or none is left.
            if (presenter.state.error != null) RewardsRefresh(presenter)() else presenter.loadMore()
        }
        views.dialog.setOnDismissListener { RewardsStop(presenter)() }
        views.dialog.show()
        // The first load runs after show because ReferralSheet.valid() is false until the dialog
        // is showing.
        RewardsRefresh(presenter)()
    }

    /**
     * A null cursor, meaning the first page, is passed on as an empty string.
     */
    fun openInvitees() = openRecords(R.string.referral_invitees_title, R.string.referral_invitees_empty) { sheet, cursor ->
        InviteeListLoader(ReferralSheetHost(activity), sheet)(cursor.orEmpty())
    }

    /** A record sheet's views. */
    private class RecordsViews(
        val dialog: Dialog, val sheet: ReferralSheet, val dimens: DensityHelper,
        val holder: LinearLayout, val status: TextView, val more: TextView,
    )

    private fun recordsDialog(@StringRes title: Int): RecordsViews {
        val dimens = DensityHelper(activity)
        val dialog = Dialog(activity)
        /**
         * The owner is captured now, so the sheet stays bound to whoever opened it.
         */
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
        return RecordsViews(dialog, sheet, dimens, holder, status, more)
    }

    private fun openRecords(
        @StringRes title: Int,
        @StringRes empty: Int,
        fetch: suspend (ReferralSheet, String?) -> ReferralRewardsResult,
    ) {
        val views = recordsDialog(title)
        // The third element is the "more" button, not the status view.
        val (dialog, sheet, more) = Triple(views.dialog, views.sheet, views.more)
        val paging = PageState()
        val busy = Ref.BooleanRef()
        fun load() {
            // While a load is in flight, taps on "more" and repeat calls return here.
            if (busy.element) return
            busy.element = true
            more.isEnabled = false
            activity.lifecycleScope.launch {
                // paging and busy are handed to loadRecords by reference; this function never
                // clears busy itself.
                loadRecords(paging, sheet, { cursor -> fetch(sheet, cursor) }, views.status, more, busy, views.holder, views.dimens, {}, empty)
            }
        }
        more.setOnClickListener { load() }
        dialog.show()
        load()
    }

    /** Lists [records] in [holder], one line each. */
    fun renderRecords(holder: LinearLayout, dimens: DensityHelper, render: (Any?) -> Unit, records: List<String>) {
        // The whole list is rebuilt on each call, so callers pass every record loaded so far, not
        // just the new page.
        holder.removeAllViews()
        records.forEach { record ->
            holder.addView(TextView(activity).apply {
                text = record
                setTextColor(ContextCompat.getColor(activity, R.color.white))
                setPadding(0, dimens.dp(4), 0, dimens.dp(4))
            })
            render(record)
        }
        // An empty list hides the holder and leaves the status line to explain.
        holder.visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The share sheet: the owner's page is fetched ([fetchReferralPage]), a link made and its poster drawn
     * ([ShareGenerator]), then handed to the app the user picks or saved to the gallery ([shareUseFile]).
     * The membership line follows the entitlement ([collectRenewal]).
     */
    fun openShare() {
        val dimens = DensityHelper(activity)
        val dialog = Dialog(activity)
        val sheet = ReferralSheet(ReferralOwnerProvider().capture(), dialog)
        fun label(size: Float, viewId: Int = View.NO_ID) = TextView(activity).apply {
            textSize = size
            id = viewId
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(activity, R.color.white))
            setPadding(0, dimens.dp(8), 0, dimens.dp(8))
        }
        val image = ShareImageView(activity, dimens).apply { id = R.id.referralShareImage; visibility = View.GONE }
        val status = label(14f, R.id.referralShareStatus).apply { setText(R.string.referral_share_preparing) }
        val renewal = label(13f)
        // Buttons are wrapped in refs so ShareGenerator and shareUseFile can act on the same
        // views.
        val send = Ref.ObjectRef<TextView>().apply { element = label(16f, R.id.referralShareSend).apply { setText(R.string.referral_btn_share_with_others) } }
        val save = Ref.ObjectRef<TextView>().apply { element = label(16f, R.id.referralShareSave).apply { setText(R.string.referral_share_save) } }
        val retry = Ref.ObjectRef<TextView>().apply { element = label(16f, R.id.referralShareRetry).apply { visibility = View.GONE } }
        dialog.setContentView(ScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dimens.dp(20), dimens.dp(16), dimens.dp(20), dimens.dp(16))
                setBackgroundColor(ContextCompat.getColor(activity, R.color.dialog_background))
                listOf(image, status, renewal, send.element, save.element, retry.element).forEach(::addView)
            })
        })
        val link = Ref.ObjectRef<ReferralLink?>()
        val file = Ref.ObjectRef<File?>()
        val busy = Ref.BooleanRef()
        val jobs = mutableListOf<Job>()
        fun buttons(enabled: Boolean) {
            send.element.isEnabled = enabled
            save.element.isEnabled = enabled
        }
        fun generate() {
            // A retry tap while a generation is running is ignored.
            if (busy.element) return
            busy.element = true
            buttons(false)
            retry.element.visibility = View.GONE
            jobs += activity.lifecycleScope.launch {
                // The page is fetched only while the sheet has no code, so a retry after a later
                // failure skips straight to the poster.
                if (sheet.campaign.code.isEmpty()) {
                    try {
                        val page = fetchReferralPage(sheet)
                        sheet.campaign = ReferralEnrollment(InvitationIdGetter(page), page.displayName)
                    } catch (error: Exception) {
                        // busy is cleared before a cancellation is rethrown, so the flag never
                        // stays set after this job ends.
                        busy.element = false
                        if (error is CancellationException) throw error
                        // The error and retry button appear only if the sheet is still open for
                        // its owner.
                        if (sheet.isOpen()) {
                            status.text = Errors.message(activity, error, false)
                            retry.element.setText(R.string.referral_share_retry)
                            retry.element.visibility = View.VISIBLE
                        }
                        return@launch
                    }
                }
                // busy is still set when ShareGenerator takes over.
                ShareGenerator(this@ReferralSheets, sheet, link, sheet.campaign, file, image, status, send, save, retry, busy).generate()
            }
        }
        fun share(saving: Boolean) {
            // Nothing is shared before a poster file exists.
            val poster = file.element ?: return
            if (busy.element) return
            busy.element = true
            buttons(false)
            activity.lifecycleScope.launch {
                shareUseFile(link, saving, status, this@ReferralSheets, poster, sheet, sheet.campaign, busy, send, save, retry,
                    Ref.ObjectRef<File>().apply { element = poster })
            }
        }
        send.element.setOnClickListener { share(saving = false) }
        save.element.setOnClickListener { share(saving = true) }
        retry.element.setOnClickListener { generate() }
        // Send and save stay disabled until a poster is ready.
        buttons(false)
        dialog.setOnDismissListener {
            // Cancels generation and renewal jobs tracked in jobs.
            jobs.forEach(Job::cancel)
            // Releases the sheet's lease on its poster; a cached poster returns to the cache, any
            // other file is deleted.
            file.element?.let(ShareUtils::deleteFile)
        }
        dialog.show()
        // Added to jobs so the renewal line stops updating once the sheet closes.
        jobs += activity.lifecycleScope.launch { sheet.collectRenewal(renewal) }
        generate()
    }

    /** A saved poster: when its sheet has closed meanwhile, the user is told here. */
    fun onPosterSaved(sheet: ReferralSheetState, link: ReferralLink?, enrollment: ReferralEnrollment) {
        // The toast appears only when the sheet is closed or its owner changed; an open sheet
        // reports the save itself.
        if (!sheet.isOpen()) Toast.makeText(activity, R.string.referral_print_saved, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** Stops a share or save whose sheet closed, whose owner has no code or whose link is missing or expired. */
        fun ensureLink(sheet: ReferralSheetState, host: ReferralSheets, enrollment: ReferralEnrollment, linkId: String?) =
            requestPoster(sheet, host, enrollment, linkId ?: throw ReferralShareBlocked(ReferralShareBlock.EXPIRED))

        /** Shows why the share was blocked and offers to make the poster again. */
        fun markFailure(status: TextView, host: ReferralSheets, retry: Ref.ObjectRef<TextView>, file: Ref.ObjectRef<File>, error: ReferralShareBlocked) {
            // showBlocked also deletes the poster's lock file, so the poster is no longer pinned
            // in the cache.
            showBlocked(status, host, retry, file, error)
            retry.element.visibility = View.VISIBLE
        }
    }
}
