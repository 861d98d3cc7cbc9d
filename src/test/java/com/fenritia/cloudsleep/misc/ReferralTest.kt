/*
 * Checks ReferralActivity's summary, record sheets and code binding against ReferralRoutes. The
 * invited count is set on the server before the activity starts, so the summary and milestone
 * lines already reflect it when the load finishes. Record sheets are read through lines(), which
 * collects the texts of the list under the records title, and paging is driven by the more button.
 * The binding test goes through lookup, confirm and bind in one sheet, then checks that the
 * inviter's count on the server has risen to 1.
 */
package com.fenritia.cloudsleep.misc

import android.app.Dialog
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
import org.robolectric.shadows.ShadowDialog
import standin.backend.ReferralRoutes

class ReferralTest : AccountTestSupport() {

    @Test
    fun summaryMilestonesAndEnrolling() {
        val session = signedIn(PHONE)
        ReferralRoutes.setInvited(server, session.user.id, 3)
        val controller = Robolectric.buildActivity(ReferralActivity::class.java).setup()
        val binding = controller.get().binding
        // Milestones are filled in after the load, so non-empty milestone text marks the screen as
        // loaded.
        await("the milestones") { binding.milestonesText.text.isNotEmpty() }
        assertTrue(binding.summaryText.text.startsWith("活动进行中，截止 "))
        assertEquals("已邀请 3 位好友", binding.countText.text.toString())
        // With 3 invited, the 1 and 3 milestones carry the achieved mark and the 10 milestone does
        // not.
        assertEquals("邀请 1 位：得 7 天会员（已达成）\n邀请 3 位：得 30 天会员（已达成）\n邀请 10 位：得 365 天会员",
            binding.milestonesText.text.toString())
        // A user who has not enrolled has no code, hence the empty text and the visible enroll
        // button.
        assertEquals("", binding.codeText.text.toString())
        assertEquals(View.VISIBLE, binding.enrollButton.visibility)

        binding.enrollButton.performClick()
        waitForToast("已参加活动，快把邀请码分享给好友吧")
        // After enrolling, the code shown is CS followed by the user's id, and the enroll button
        // is hidden.
        await("the code") { binding.codeText.text.toString() == "我的邀请码：CS${session.user.id}" }
        assertEquals(View.GONE, binding.enrollButton.visibility)
        controller.pause().stop().destroy()
    }

    @Test
    fun rewardAndInviteeRecordsComeByPages() {
        val session = signedIn(PHONE)
        ReferralRoutes.setInvited(server, session.user.id, 12)
        val binding = Robolectric.buildActivity(ReferralActivity::class.java).setup().get().binding
        await("the details") { binding.inviteesButton.visibility == View.VISIBLE }

        binding.rewardsButton.performClick()
        var sheet = ShadowDialog.getLatestDialog()
        // Twelve invited users give three reward lines, one for each milestone reached: 1, 3 and
        // 10.
        await("the rewards") { lines(sheet).size == 3 }
        assertEquals(listOf("邀请 1 位好友  +7 天", "邀请 3 位好友  +30 天", "邀请 10 位好友  +365 天"), lines(sheet))
        sheet.dismiss()

        binding.inviteesButton.performClick()
        sheet = ShadowDialog.getLatestDialog()
        // Invitees come in pages of 10, so 12 need two pages: 10 lines first, then the last 2,
        // after which more is hidden.
        await("the first page") { lines(sheet).size == 10 }
        val more = sheet.findViewById<TextView>(R.id.referralRecordsMore)
        assertEquals("加载更多", more.text.toString())
        more.performClick()
        await("the second page") { lines(sheet).size == 12 }
        assertEquals("好友 1", lines(sheet).last())
        assertEquals(View.GONE, more.visibility)
    }

    @Test
    fun anInvitationCodeIsLookedUpConfirmedAndBound() {
        val inviter = server.accounts.userByPhone("13912345678", true)
        val code = ReferralRoutes.enroll(server, inviter)
        signedIn(PHONE)
        val binding = Robolectric.buildActivity(ReferralActivity::class.java).setup().get().binding
        await("the details") { binding.codeButton.visibility == View.VISIBLE }

        // Types the text when one is given, taps the action and waits for the status to change.
        // Passing null taps again on the same sheet, which is the confirm step.
        fun submit(text: String?): TextView {
            val sheet = ShadowDialog.getLatestDialog()
            text?.let { sheet.findViewById<EditText>(R.id.referralCodeInput).setText(it) }
            val status = sheet.findViewById<TextView>(R.id.referralCodeStatus)
            val before = status.text.toString()
            sheet.findViewById<TextView>(R.id.referralCodeAction).performClick()
            await("an answer") { status.text.toString() != before }
            return status
        }
        binding.codeButton.performClick()
        // An unknown code leaves the status at the not-found message.
        assertEquals("邀请码不存在", submit("CS-NOBODY").text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        binding.codeButton.performClick()
        // A known code, typed in lower case, is looked up first and shown with the inviter's
        // masked phone number for confirmation. The second tap then binds it.
        assertEquals("邀请人 139****5678（邀请码 $code），确认绑定吗？", submit(code.lowercase()).text.toString())
        assertEquals("绑定成功，邀请人会收到奖励", submit(null).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        // Once bound, the code button is hidden after the activity refreshes.
        await("the refresh") { binding.codeButton.visibility == View.GONE }
        assertEquals(1, ReferralRoutes.invitedCount(server, inviter.id))
    }

    /** The record lines of a sheet: the texts of its list. */
    private fun lines(sheet: Dialog): List<String> {
        // The list is the second child of the records title's parent, and each of its children is
        // cast to TextView.
        val content = (sheet.findViewById<TextView>(R.id.referralRecordsTitle).parent as ViewGroup)
        val holder = content.getChildAt(1) as ViewGroup
        return (0 until holder.childCount).map { (holder.getChildAt(it) as TextView).text.toString() }
    }
}
