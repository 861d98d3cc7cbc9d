/*
 * Tests account deletion from DeleteAccountActivity against the server started in
 * AccountTestSupport. The confirmation dialog appears only after the agreement row is ticked.
 * Confirming removes the user and its sessions on the server, and clears the sign-in, the stored
 * keys and the cached profile here. The second test destroys the screen right after confirming,
 * and checks that the deletion and the local clearing still finish without it.
 */
package com.fenritia.cloudsleep.account

import android.view.View
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.profile.DeleteAccountActivity
import com.fenritia.cloudsleep.profile.UserInfo
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

class DeleteAccountTest : AccountTestSupport() {

    @Test
    fun afterConfirmingTheServerDeletesTheAccountAndTheLocalDataIsCleared() {
        val session = signedIn(PHONE)
        // The cached profile row and the last-group key are stored first, so the checks after
        // deletion show that both are removed.
        runBlocking { UserInfoLocalModel().saveOrUpdate(UserInfo(session.user.id, "", PHONE, 0, 0, 0, "", 0, "", "", true)) }
        UserSession.saveString("key_last_active_group", "SOUNDS")
        val activity = Robolectric.buildActivity(DeleteAccountActivity::class.java).setup().get()

        // Nothing is asked before the user confirms that the data can't be recovered.
        activity.binding.tvDeleteAccount.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.fragments.none { it is CommonDialog })
        activity.binding.llDeleteAgree.performClick()
        activity.binding.tvDeleteAccount.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single()
        // The server still holds the same user just before confirming, so the earlier taps sent
        // nothing.
        assertEquals(session.user, server.accounts.user(session.user.id))
        dialog.requireView().findViewById<View>(R.id.tvConfirm).performClick()

        await("the success") { activity.binding.llDeleteSuccess.visibility == View.VISIBLE }
        assertNull(server.accounts.user(session.user.id))
        assertTrue(server.accounts.sessionsOf(session.user).isEmpty())
        assertTrue(!UserSession.isLoggedIn())
        assertNull(UserSession.getString("key_last_active_group", null))
        assertNull(runBlocking { UserInfoLocalModel().getByUserId(session.user.id) })
        activity.binding.tvDeleteSuccessConfirm.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheScreenWhileTheDeletionRunsStillClearsTheLocalData() {
        val session = signedIn(PHONE)
        UserSession.saveString("key_last_active_group", "SOUNDS")
        val controller = Robolectric.buildActivity(DeleteAccountActivity::class.java).setup()
        val activity = controller.get()
        activity.binding.llDeleteAgree.performClick()
        activity.binding.tvDeleteAccount.performClick()
        ShadowLooper.idleMainLooper()
        activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single()
            .requireView().findViewById<View>(R.id.tvConfirm).performClick()
        // The screen is paused, stopped and destroyed right after the confirm tap, so the deletion
        // runs with no screen. The await therefore polls both the server and local storage.
        controller.pause().stop().destroy()

        await("the deletion here and there") {
            server.accounts.user(session.user.id) == null && UserSession.getString("key_last_active_group", null) == null
        }
        assertTrue(!UserSession.isLoggedIn())
    }
}
