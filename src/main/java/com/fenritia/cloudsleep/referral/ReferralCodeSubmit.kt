/*
 * Handles one press of the referral sheet's action button as a suspend step, in a mode chosen by
 * the recovering and confirming flags: recover a binding on the IO dispatcher, confirm the bind
 * for the stored candidate, or look up a fresh candidate for the normalized code. The candidate,
 * code, button and busy state live in Ref cells shared with the code that builds this object, so
 * the candidate and code stored in lookup mode are what a later confirming call reads. Every view
 * update after a suspend point is guarded by sheet.isShowing. Failures other than cancellation
 * become a status message, and the finally block always clears busy.
 */
package com.fenritia.cloudsleep.referral

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.fenritia.cloudsleep.R
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Ref parameters are mutable cells shared with the caller, so writes made during submit are
 * visible to it afterwards.
 */
internal class ReferralCodeSubmit(
    private val recovering: Boolean,
    private val confirming: Boolean,
    private val host: ReferralSheetHost,
    private val previewWrite: Ref.ObjectRef<PreviewWrite>,
    private val normalized: String,
    private val sheet: ReferralSheet,
    private val candidate: Ref.ObjectRef<ReferralCandidate?>,
    private val status: TextView,
    private val action: Ref.ObjectRef<TextView?>,
    private val reset: Ref.ObjectRef<TextView?>,
    private val code: Ref.ObjectRef<String?>,
    private val busy: Ref.BooleanRef,
    private val form: LinearLayout,
    private val result: LinearLayout,
    private val thisWith: ReferralFormHost,
    private val edit: EditText,
) {
    suspend fun submit() {
        val tag = ReferralBindingTag.REFERRAL_BINDING
        try {
            val repository = host.repository
            val target = sheet.target
            // When both flags are set, recovering wins.
            if (recovering || confirming) {
                val result = if (recovering) {
                    withContext(Dispatchers.IO) {
                        ReferralBindingWork(
                            repository = repository,
                            target = target,
                            invitationId = null,
                            callback = null,
                            tag = tag,
                        )
                    }
                } else {
                    // The non-null assertion requires that an earlier lookup stored a candidate,
                    // which happens only in the else branch of the lookup mode below.
                    repository.confirmBind(
                        target,
                        normalized,
                        candidate.element!!.id(),
                        ReferralBindCallback(host, candidate),
                    )
                }
                // The sheet may have been dismissed while this coroutine was suspended, so views
                // are only touched while it is still showing.
                if (sheet.isShowing){
                    // The candidate is dropped once a recover or confirm result arrives, whatever
                    // its outcome.
                    candidate.element = null
                    status.text = host.string(
                        if (result.code == "BOUND" && result.ok) {
                            R.string.referral_bind_success_consumed_labeled
                        } else if (result.code == "RESERVED") {
                            R.string.referral_bind_reserved_unreachable
                        } else if (result.code == "CONSUMED_REJECTED") {
                            R.string.referral_bind_consumed_rejected
                        } else {
                            R.string.referral_bind_actionable_unknown
                        },
                    )
                    action.element!!.text = host.string(
                        if (result.canRetry()) R.string.referral_action_retry else R.string.referral_action_close,
                    )
                    reset.element!!.visibility = View.GONE
                    if (result.requiresRefresh()) {
                        host.showResult(
                            sheet = sheet,
                            form = form,
                            resultPanel = this.result,
                            thisWith = thisWith,
                        )
                    }
                    // Referral state is marked for refresh for any outcome that reaches this
                    // point, not only a successful bind.
                    host.activity.referralState().setNeedsRefresh(true)
                }
            } else {
                // Eligibility is checked for the target before the code is looked up, and again on
                // the fetched candidate's own eligibility.
                val eligibility = repository.checkEligibility(target)
                if (!eligibility.isEligible()) {
                    throw ReferralFailure(
                        code = eligibility.reason ?: "",
                        messageTag = "Ineligible",
                    )
                }
                val freshCandidate = repository.fetchCandidate(target, normalized)
                // If the sheet was dismissed, this returns quietly without storing a candidate,
                // and the finally block still clears busy.
                if (!sheet.isShowing){
                    return
                }
                when {
                    !freshCandidate.eligibility.isEligible() -> {
                        throw ReferralFailure(
                            code = freshCandidate.eligibility.reason ?: "",
                            messageTag = "Ineligible",
                        )
                    }

                    // A candidate that is eligible but whose token fails the repository's expiry
                    // check is reported as CANDIDATE_EXPIRED.
                    !repository.expiry.isLive(freshCandidate.token) -> {
                        throw ReferralFailure(
                            code = "CANDIDATE_EXPIRED",
                            messageTag = "Expired",
                        )
                    }

                    else -> {
                        // Storing the candidate and code prepares the confirm step, and the
                        // now-visible reset button lets the user back out.
                        candidate.element = freshCandidate
                        code.element = normalized
                        status.text = host.text(
                            R.string.referral_candidate_confirm,
                            freshCandidate.label,
                            normalized,
                        )
                        action.element!!.text = host.text(R.string.referral_action_confirm_bind)
                        reset.element!!.visibility = View.VISIBLE
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being shown as an
            // error message.
            throw error
        } catch (error: Exception) {
            if (sheet.isShowing){
                val repository = host.repository
                val target = sheet.target
                // A resolve that throws counts as unresolved: runCatching turns it into null, and
                // the whole form is reset.
                val resolved = runCatching { repository.resolveTarget(target) }.getOrNull()
                if (resolved == null) {
                    host.resetForm(
                        candidate = candidate,
                        code = code,
                        input = edit,
                        actionButton = action,
                        secondaryButton = reset,
                    )
                } else {
                    // When the target still resolves, only the candidate is dropped and the action
                    // becomes Close, while the typed code stays in the input.
                    candidate.element = null
                    action.element!!.text = host.string(R.string.referral_action_close)
                }
                // Only a recover or confirm attempt whose target still resolves gets the target-aware message.
                val keepCandidate = recovering || confirming
                val message = if (keepCandidate && runCatching { repository.resolveTarget(target) }.getOrNull() != null) {
                    ErrorMessages.messageFor(host.activity, error, true)
                } else {
                    ErrorMessages.messageFor(host.activity, error, false)
                }
                status.text = message
            }
        } finally {
            // Runs on every exit, including cancellation and the early return, so the shared busy
            // flag never stays set.
            busy.element = false
            if (sheet.isShowing){
                action.element!!.isEnabled = true
                reset.element!!.isEnabled = true
            }
        }
    }
}
