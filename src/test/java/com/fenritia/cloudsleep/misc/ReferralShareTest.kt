/*
 * Checks referral sharing and code binding, both on ReferralActivity and at the login screen,
 * against ReferralRoutes on the server. The poster test first enrolls the user to get a code. It
 * then waits for the share sheet to write a PNG into the cache and follows the send button to a
 * chooser, whose SEND intent carries a FileProvider URI for that same file. The paging test lowers
 * the server's page size to 2, so three reward records need one tap on more. signInWithCode drives
 * the login screen's referral dialog and returns the toast of the bind, and both the accepted and
 * the refused cases use it.
 */
package com.fenritia.cloudsleep.misc

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.referral.ReferralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.backend.ReferralRoutes
import java.io.File

class ReferralShareTest : AccountTestSupport() {

    @Test
    fun thePosterIsMadeAndHandedToTheChosenApp() {
        val session = signedIn(PHONE)
        val code = ReferralRoutes.enroll(server, session.user)
        val activity = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        await("the share button") { activity.binding.shareButton.visibility == View.VISIBLE }

        activity.binding.shareButton.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val status = sheet.findViewById<TextView>(R.id.referralShareStatus)
        // The poster is made asynchronously, and the status line changes only once the image has
        // been produced.
        await("the poster") { status.text.toString() == "用户0000 的邀请海报已生成" }
        // Posters are written under cacheDir/shared_reports/referral, and exactly one non-empty
        // PNG must be there.
        val posters = File(activity.cacheDir, "shared_reports/referral").listFiles { f -> f.name.endsWith(".png") }.orEmpty()
        assertEquals(1, posters.size)
        assertTrue(posters[0].length() > 0)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.referralShareImage).visibility)

        sheet.findViewById<TextView>(R.id.referralShareSend).performClick()
        // Waiting on the status that carries the enrolled code ensures the chooser has been
        // started before nextStartedActivity is read.
        await("the chooser") { status.text.toString() == "已打开分享，邀请码 $code" }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels, which is
        // why the warning is suppressed here and below.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI uses the app's FileProvider authority and ends with the poster's file name, so
        // the file being shared is the one in the cache. A .lock file beside the poster is also
        // required to exist after sharing.
        assertEquals("com.fenritia.cloudsleep.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(posters[0].name))
        assertTrue(File(posters[0].path + ".lock").exists())
    }

    @Test
    fun rewardsComeByPagesThroughThePresenter() {
        val session = signedIn(PHONE)
        // Twelve invited users reach all three milestones (1, 3 and 10), giving three reward
        // records. With a page size of 2, the first page holds 2 records and the second holds 1.
        ReferralRoutes.setInvited(server, session.user.id, 12)
        ReferralRoutes.setPageSize(server, 2)
        val binding = Robolectric.buildActivity(ReferralActivity::class.java).setup().get().binding
        await("the details") { binding.rewardsButton.visibility == View.VISIBLE }

        binding.rewardsButton.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The record list is the second child of the title's parent, the same layout that lines()
        // in ReferralTest reads.
        val holder = (sheet.findViewById<TextView>(R.id.referralRecordsTitle).parent as ViewGroup).getChildAt(1) as ViewGroup
        await("the first page") { holder.childCount == 2 }
        val more = sheet.findViewById<TextView>(R.id.referralRecordsMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        await("the second page") { holder.childCount == 3 }
        // The third row is the 10-invite milestone. With no records left, the more button is
        // hidden.
        assertEquals("邀请 10 位好友  +365 天", (holder.getChildAt(2) as TextView).text.toString())
        assertEquals(View.GONE, more.visibility)
    }

    @Test
    fun aCodeTypedAtTheLoginEntryIsBoundAfterSignIn() {
        val inviter = server.accounts.userByPhone("13912345678", true)
        val code = ReferralRoutes.enroll(server, inviter)
        // The code is typed in lower case and the bind still succeeds, after which the inviter's
        // count on the server is 1.
        assertEquals("邀请码绑定成功", signInWithCode(code.lowercase()))
        assertEquals(1, ReferralRoutes.invitedCount(server, inviter.id))
    }

    @Test
    fun anUnknownCodeTypedAtTheLoginEntryIsRefused() {
        assertEquals("邀请码不存在", signInWithCode("CS-NOBODY"))
    }

    /** Types [code] at the login screen's referral entry, signs in and gives the toast of the bind. */
    private fun signInWithCode(code: String): String {
        val activity = openLogin().get()
        // The subtitle serves as the referral entry, so it is waited for until visible before it
        // is tapped.
        await("the referral entry") { activity.binding.subtitleText.visibility == View.VISIBLE }
        activity.binding.subtitleText.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.referralCodeInput).setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // At this point the code is only held, not bound: the subtitle repeats it along with the
        // note that it binds after sign-in.
        assertEquals("邀请码 $code，登录后绑定", activity.binding.subtitleText.text.toString())
        // The code for PHONE is typed and the guest row is tapped; the held code is bound after
        // that.
        activity.typeCode(PHONE)
        activity.binding.guestRow.performClick()
        var toast = ""
        // Polls the latest toast until one starts with 邀请码. Both the success message and the
        // not-found message start that way, so either one ends the wait.
        await("the bind's toast") {
            toast = ShadowToast.getTextOfLatestToast().orEmpty()
            toast.startsWith("邀请码")
        }
        return toast
    }
}
