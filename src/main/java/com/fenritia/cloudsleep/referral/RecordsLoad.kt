package com.fenritia.cloudsleep.referral

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.fenritia.cloudsleep.R
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Loads the next page of a record sheet, re-renders the list and updates the
 * status label and the "more" button. The sheet can be closed while the page
 * is loading, so UI updates only happen while [ReferralSheet.valid] holds.
 * Cancellation is rethrown; other errors are shown in the status label.
 */
internal suspend fun ReferralSheets.loadRecords(
    paging: PageState,
    sheet: ReferralSheet,
    fetch: suspend (cursor: String?) -> ReferralRewardsResult,
    status: TextView,
    more: TextView,
    busy: Ref.BooleanRef,
    holder: LinearLayout,
    dimens: DensityHelper,
    render: (Any?) -> Unit,
    @StringRes emptyMessage: Int
) {
    try {
        try {
            val page = fetch(paging.cursor)
            // The sheet may have closed during the fetch; drop the page instead of touching
            // detached views.
            if (!sheet.valid()) return
            paging.append(page)
            val records = paging.records.values.toList()
            renderRecords(holder, dimens, render, records)
            status.text = when {
                records.isEmpty()       -> string(emptyMessage)
                !paging.hasMore -> string(R.string.referral_records_end)
                else                    -> ""
            }
            // An empty string hides the label, which happens while more pages remain.
            status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
            more.visibility = if (paging.hasMore) View.VISIBLE else View.GONE
            more.text = string(R.string.referral_records_more)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load is never shown as an error.
            throw e
        } catch (e: Exception) {
            if (!sheet.valid()) return
            status.text = Errors.message(activity, e, false)
            more.text = string(R.string.referral_records_retry)
            more.visibility = View.VISIBLE
        }
    } finally {
        // Runs on every exit, including both early returns, so busy is always cleared; the button
        // is only touched while the sheet is valid.
        busy.element = false
        if (sheet.valid()) more.isEnabled = true
    }
}
