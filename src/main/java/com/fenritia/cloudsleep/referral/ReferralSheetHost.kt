package com.fenritia.cloudsleep.referral

import android.app.Dialog
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref

/** Who binds an invitation code: the signed-in owner. */
typealias ShareTarget = ReferralOwner

/** The tag of a bind's work. */
object ReferralBindingTag {
    const val REFERRAL_BINDING = "referral_binding"
}

/** A bind not yet sent from the sheet (nothing is kept before the user confirms). */
class PreviewWrite

/** The screen that owns a code form. */
interface ReferralFormHost

class ReferralEligibility(val eligible: Boolean = false, val reason: String? = null) {
    fun isEligible(): Boolean = eligible

    /** The reason code of a refusal (INVALID_CODE, SELF_INVITE, ALREADY_BOUND, ...). */
    val message: String? get() = reason
}

/** The inviter an invitation code stands for, as the server looked it up for this user. */
data class ReferralCandidate(
    val candidateId: String = "",
    val eligible: Boolean = false,
    val reason: String? = null,
    val token: String = "",
    val tokenExpiresAt: Long = 0L,
    val label: String = "",
) {
    fun id(): String = candidateId
    val eligibility: ReferralEligibility get() = ReferralEligibility(eligible, reason)
    val status: ReferralEligibility get() = eligibility
    val expiresAt: Long get() = tokenExpiresAt
}

/** A bind's outcome as the sheet shows it: BOUND, RESERVED, CONSUMED_REJECTED or another code. */
class ReferralBindOutcome(val code: String, val ok: Boolean, val newlyBound: Boolean = ok) {
    val status: String get() = code

    fun canRetry(): Boolean = !ok && code != "CONSUMED_REJECTED"
    fun requiresRefresh(): Boolean = ok || code == "RESERVED"
}

/** After a bind, the confirmed candidate is spent. */
class ReferralBindCallback(private val host: ReferralSheetHost, private val candidate: Ref.ObjectRef<ReferralCandidate?>) :
    (ReferralBindOutcome) -> Unit {
    override fun invoke(outcome: ReferralBindOutcome) {
        if (outcome.ok) candidate.element = null
        host.activity.referralState().setNeedsRefresh(true)
    }
}

/** Asks the server again for the outcome of the owner's pending bind (blocking: run it off the main thread). */
fun ReferralBindingWork(
    repository: ReferralRepository,
    target: ShareTarget,
    invitationId: String?,
    callback: ((ReferralBindOutcome) -> Unit)?,
    tag: String,
): ReferralBindOutcome = runBlocking { repository.recoverBind(target, invitationId) }.also { callback?.invoke(it) }

/** The invitation-code sheet: look the code up, confirm its inviter, bind. */
class ReferralSheetHost(val activity: ReferralActivity) : ReferralFormHost {
    val repository: ReferralRepository get() = activity.repository

    fun string(@StringRes res: Int): String = activity.getString(res)

    fun text(@StringRes res: Int, vararg args: Any): String = activity.getString(res, *args)

    fun open() {
        val dimens = DensityHelper(activity)
        val dialog = Dialog(activity)
        val sheet = ReferralSheet(ReferralOwnerProvider().capture(), dialog)
        fun view(v: TextView) = v.apply {
            setTextColor(ContextCompat.getColor(activity, R.color.white))
            setPadding(0, dimens.dp(8), 0, dimens.dp(8))
        }
        val edit = view(EditText(activity)).let { it as EditText }.apply {
            id = R.id.referralCodeInput
            setHint(R.string.referral_code_hint)
            filters = arrayOf(InputFilter.LengthFilter(32))
        }
        val status = view(TextView(activity)).apply { id = R.id.referralCodeStatus }
        val action = Ref.ObjectRef<TextView?>().apply {
            element = view(TextView(activity)).apply { id = R.id.referralCodeAction; setText(R.string.referral_action_lookup) }
        }
        val reset = Ref.ObjectRef<TextView?>().apply {
            element = view(TextView(activity)).apply { setText(R.string.referral_action_reset); visibility = View.GONE }
        }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(edit); addView(status); addView(action.element); addView(reset.element)
        }
        val result = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dimens.dp(20), dimens.dp(16), dimens.dp(20), dimens.dp(16))
            setBackgroundColor(ContextCompat.getColor(activity, R.color.dialog_background))
            addView(form); addView(result)
        })
        val candidate = Ref.ObjectRef<ReferralCandidate?>()
        val code = Ref.ObjectRef<String?>()
        val busy = Ref.BooleanRef()
        action.element!!.setOnClickListener {
            if (busy.element) return@setOnClickListener
            // Close once the candidate is spent (bound, refused for good or not looked up again).
            if (action.element!!.text == string(R.string.referral_action_close)) return@setOnClickListener dialog.dismiss()
            val normalized = candidate.element?.let { code.element } ?: edit.text.toString().trim().uppercase()
            if (normalized.isEmpty()) return@setOnClickListener
            busy.element = true
            action.element!!.isEnabled = false
            reset.element!!.isEnabled = false
            val submit = ReferralCodeSubmit(false, candidate.element != null, this, Ref.ObjectRef(), normalized, sheet,
                candidate, status, action, reset, code, busy, form, result, this, edit)
            activity.lifecycleScope.launch { submit.submit() }
        }
        reset.element!!.setOnClickListener { resetForm(candidate, code, edit, action, reset) }
        dialog.setOnDismissListener { activity.referralState().refreshIfNeeded() }
        dialog.show()
    }

    /** The bind went through: the form gives way to its outcome. */
    fun showResult(sheet: ReferralSheet, form: LinearLayout, resultPanel: LinearLayout, thisWith: ReferralFormHost) {
        if (!sheet.isShowing) return
        val status = form.findViewById<TextView>(R.id.referralCodeStatus)
        form.removeView(status)
        resultPanel.addView(status)
        form.findViewById<TextView>(R.id.referralCodeAction)?.let { form.removeView(it); resultPanel.addView(it) }
        form.visibility = View.GONE
        resultPanel.visibility = View.VISIBLE
    }

    /** Back to an empty form. */
    fun resetForm(
        candidate: Ref.ObjectRef<ReferralCandidate?>,
        code: Ref.ObjectRef<String?>,
        input: EditText,
        actionButton: Ref.ObjectRef<TextView?>,
        secondaryButton: Ref.ObjectRef<TextView?>,
    ) {
        candidate.element = null
        code.element = null
        input.setText("")
        actionButton.element?.setText(R.string.referral_action_lookup)
        secondaryButton.element?.visibility = View.GONE
    }
}
