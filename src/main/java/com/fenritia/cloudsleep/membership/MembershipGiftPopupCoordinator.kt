package com.fenritia.cloudsleep.membership

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.session.AuthSessionStamp
import com.fenritia.cloudsleep.utils.UserSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The membership gift popup (a reward the server hands the account): asked for once per signed-in
 * account (TryShowGiftPopupJob), shown until the user confirms it, and acknowledged on the server
 * (ShowGiftPopupAckJob), after which the entitlement is refreshed.
 */
object MembershipGiftPopupCoordinator {

    /** The account whose popup query has been handled; a popup not acknowledged clears it. */
    var lastAccountKey: String? = null
    var queryInFlight = false
    var queryJob: Job? = null
    var ackJob: Job? = null

    fun accountKeyOf(session: AuthSessionStamp): String = session.userId

    /** Asks the server for the signed-in account's popup, unless that was done already. */
    fun tryShow(activity: Activity, owner: LifecycleOwner, source: String) {
        if (!UserSession.isLoggedIn()) return
        val accountKey = accountKeyOf(UserSession.current())
        if (accountKey.isBlank() || accountKey == lastAccountKey || queryInFlight) return
        queryInFlight = true
        val job = owner.lifecycleScope.launch(start = CoroutineStart.LAZY) {
            TryShowGiftPopupJob(accountKey, activity, owner, source).run(this)
        }
        queryJob = job
        job.start()
    }

    fun show(activity: Activity, owner: LifecycleOwner, popup: MembershipGiftPopupInfo, accountKey: String) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_membership_gift)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.giftLabel).apply {
            text = popup.membershipLabel
            isVisible = popup.membershipLabel.isNotBlank()
        }
        dialog.findViewById<TextView>(R.id.giftTitle).text = popup.title
        dialog.findViewById<TextView>(R.id.giftContent).text = popup.content
        val confirm = dialog.findViewById<TextView>(R.id.giftConfirm)
        confirm.text = popup.primaryButtonText.ifBlank { activity.getString(R.string.membership_gift_confirm) }
        val acknowledged = Ref.BooleanRef()
        confirm.setOnClickListener {
            if (ackJob?.isActive == true) return@setOnClickListener
            confirm.isEnabled = false
            confirm.alpha = 0.6f
            val job = owner.lifecycleScope.launch(start = CoroutineStart.LAZY) {
                ShowGiftPopupAckJob(popup, accountKey, acknowledged, dialog, confirm).run(this)
            }
            ackJob = job
            job.start()
        }
        // A popup closed without the server's acknowledgement is asked for again next time.
        dialog.setOnDismissListener {
            if (!acknowledged.element && lastAccountKey == accountKey) lastAccountKey = null
        }
        owner.lifecycle.addObserver(DialogDismissObserver(dialog))
        dialog.show()
    }
}
