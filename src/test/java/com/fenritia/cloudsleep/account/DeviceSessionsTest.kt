/*
 * Tests DeviceSessionsActivity, which lists the signed-in account's sessions from the server. The
 * current session is marked as this device and listed first. Another session is removed only after
 * its confirmation dialog. A failed load shows an error view, and tapping it loads again. Without
 * a sign-in the screen finishes at once.
 */
package com.fenritia.cloudsleep.account

import android.view.View
import api.BaseUrlProvider
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.session.device.DeviceSessionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

class DeviceSessionsTest : AccountTestSupport() {

    @Test
    fun theListMarksThisDeviceAndRemovesAnotherAfterAsking() {
        val session = signedIn(PHONE)
        val other = server.accounts.open(session.user, "Mate 60", "android", "code")
        val activity = Robolectric.buildActivity(DeviceSessionsActivity::class.java).setup().get()
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sessionsRecyclerView)
        await("the devices") { list.adapter!!.itemCount == 2 }
        // The list has no real window here, so it is measured and laid out by hand to create the
        // child rows that are read next.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.deviceName).text.toString() }
        // The current session, opened by signedIn, comes first with the "（本机）" suffix; the session
        // opened on the line above follows.
        assertEquals(listOf("Pixel（本机）", "Mate 60"), names)

        list.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single()
        assertTrue(server.accounts.sessionsOf(session.user).contains(other))
        dialog.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        await("the device removed") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(session), server.accounts.sessionsOf(session.user))
    }

    @Test
    fun aFailedLoadShowsTheErrorWhoseTapReloads() {
        signedIn(PHONE)
        // The backend can't be reached at first.
        val closed = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        System.setProperty(BaseUrlProvider.BASE_URL_PROPERTY, closed)
        val activity = Robolectric.buildActivity(DeviceSessionsActivity::class.java).setup().get()
        val error = activity.findViewById<View>(R.id.errorText)
        await("the error") { error.isShown }
        // The base URL is pointed back at the running server before the tap, so the reload
        // triggered by the error view succeeds.
        System.setProperty(BaseUrlProvider.BASE_URL_PROPERTY, server.baseUrl())
        error.performClick()
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sessionsRecyclerView)
        await("the devices") { list.adapter!!.itemCount == 1 && !error.isShown }
    }

    @Test
    fun signedOutTheScreenCloses() {
        val activity = Robolectric.buildActivity(DeviceSessionsActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
