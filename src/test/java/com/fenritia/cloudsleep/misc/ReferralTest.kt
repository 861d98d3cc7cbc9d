package com.fenritia.cloudsleep.misc

import android.view.View
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.referral.ReferralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import standin.backend.ReferralRoutes

class ReferralTest : AccountTestSupport() {

    @Test
    fun summaryMilestonesAndEnrolling() {
        val session = signedIn(PHONE)
        ReferralRoutes.setInvited(server, session.user.id, 3)
        val controller = Robolectric.buildActivity(ReferralActivity::class.java).setup()
        val binding = controller.get().binding
        await("the milestones") { binding.milestonesText.text.isNotEmpty() }
        assertTrue(binding.summaryText.text.startsWith("活动进行中，截止 "))
        assertEquals("已邀请 3 位好友", binding.countText.text.toString())
        assertEquals("邀请 1 位：得 7 天会员（已达成）\n邀请 3 位：得 30 天会员（已达成）\n邀请 10 位：得 365 天会员",
            binding.milestonesText.text.toString())
        assertEquals("", binding.codeText.text.toString())
        assertEquals(View.VISIBLE, binding.enrollButton.visibility)

        binding.enrollButton.performClick()
        waitForToast("已参加活动，快把邀请码分享给好友吧")
        await("the code") { binding.codeText.text.toString() == "我的邀请码：CS${session.user.id}" }
        assertEquals(View.GONE, binding.enrollButton.visibility)
        controller.pause().stop().destroy()
    }
}
