/*
 * Checks several smaller screens under Robolectric against the server routes: the community group
 * page, feedback upload, update notes with the review prompt, the add-widget dialog, the web view
 * and the bedtime reminder receiver. Each test builds its component and then polls with await or
 * waitForToast until asynchronous loads show up. Where the code under test waits on a delay, the
 * test moves the paused clock with advance and checks both sides of that delay.
 * AppConfigRoutes.communityVisible is server state shared with later tests, so the test that turns
 * it off turns it back on in a finally block.
 */
package com.fenritia.cloudsleep.misc

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.community.CommunityGroupActivity
import com.fenritia.cloudsleep.dialog.AddWidgetDialog
import com.fenritia.cloudsleep.dialog.BaseActivity
import com.fenritia.cloudsleep.feedback.FeedbackApi
import com.fenritia.cloudsleep.feedback.FeedbackImage
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.playback.advance
import com.fenritia.cloudsleep.solmezo.SolmeZoBroadcastReceiver
import com.fenritia.cloudsleep.update.AppUpdateNotesApi
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import com.fenritia.cloudsleep.utils.scheduleAppUpdateNotes
import com.fenritia.cloudsleep.utils.showAppReviewPromptAfterDelay
import com.fenritia.cloudsleep.webview.WebViewActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.backend.AppConfigRoutes
import standin.backend.FeedbackRoutes
import java.util.Locale

class MiscScreensTest : AccountTestSupport() {

    /**
     * Gives AddWidgetDialog a plain BaseActivity to be shown on, with a FragmentManager of its
     * own.
     */
    class WidgetHost : BaseActivity()

    @Test
    fun communityGroupShowsTheQrSavesItAndClosesWhenHidden() {
        val activity = Robolectric.buildActivity(CommunityGroupActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(com.fenritia.cloudsleep.R.id.title)
        /**
         * The title comes from the loaded config rather than the layout, so it is polled for
         * instead of read at once.
         */
        await("the config") { title.text == "云朵助眠睡眠交流群" }
        assertEquals("扫码加入，和大家一起分享入睡的好方法", activity.findViewById<TextView>(com.fenritia.cloudsleep.R.id.description).text)
        /**
         * Save is tapped only once the QR drawable has been set, so there is an image for it to
         * write.
         */
        await("the QR image") { activity.findViewById<android.widget.ImageView>(com.fenritia.cloudsleep.R.id.qrImage).drawable != null }
        activity.findViewById<View>(com.fenritia.cloudsleep.R.id.saveButton).performClick()
        waitForToast("二维码已保存到相册")

        /**
         * With the entry hidden on the server, a fresh activity toasts and then finishes; the
         * finally block restores the flag so later tests see the entry as visible.
         */
        AppConfigRoutes.communityVisible = false
        try {
            val hidden = Robolectric.buildActivity(CommunityGroupActivity::class.java).setup().get()
            waitForToast("社群入口暂未开放")
            // Finishing is delayed after the toast, so the clock is moved 800 ms before
            // isFinishing is checked.
            advance(800)
            assertTrue(hidden.isFinishing)
        } finally {
            AppConfigRoutes.communityVisible = true
        }
    }

    @Test
    fun feedbackReachesTheServerWithContactAndImages() = runBlocking {
        // The upload goes out under this session, and the server records the sender's user id next
        // to the content, contact and images.
        val session = signedIn(PHONE)
        // The exact bytes are compared after the round trip; values above 0x7F need toByte()
        // because Kotlin's Byte is signed.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0, 1, 2, 0xFF.toByte())
        val answer = FeedbackApi.submit("夜里总会醒", "wx: cloud", listOf(FeedbackImage(png, "image/png", "png")))
        assertEquals(200, answer.code)
        val received = FeedbackRoutes.received(server).single()
        assertEquals(session.user.id, received.userId)
        assertEquals("夜里总会醒", received.content)
        assertEquals("wx: cloud", received.contact)
        // The stored name is checked only by its pattern (feedback_, a run of digits, _0 and the
        // png extension given in FeedbackImage), because the test does not fix the digits.
        assertTrue(received.imageNames.single().matches(Regex("feedback_\\d+_0\\.png")))
        assertArrayEquals(png, received.images.single())
    }

    @Test
    fun updateNotesShowOncePerVersionAndTheReviewPromptFollows() {
        // is_first_launch is stored as false before MainActivity is built, so the activity starts
        // as a returning launch.
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var resolvedWithoutDialog = 0
        // Each call launches a new scheduleAppUpdateNotes for version 1.0.0 in Simplified Chinese.
        // The callback counts the runs that end without showing a dialog.
        fun schedule() = activity.lifecycleScope.launch {
            activity.scheduleAppUpdateNotes(activity.supportFragmentManager, { resolvedWithoutDialog++ },
                AppUpdateNotesApi(), Locale.SIMPLIFIED_CHINESE, "1.0.0")
        }
        schedule()
        await("the update notes") { activity.supportFragmentManager.findFragmentByTag("AppUpdateNotesDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("AppUpdateNotesDialog")!!
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            if (v is TextView) texts += v.text.toString()
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.requireView())
        assertTrue(texts.containsAll(listOf("更新说明", "云朵助眠 1.0.0 已更新", "混音", "我知道了")))
        // The third child of the dialog's root view is tapped to close it. Idling the main looper
        // then lets the fragment removal complete before the tag is looked up again.
        dialog.requireView().let { root -> (root as android.view.ViewGroup).getChildAt(2).performClick() }
        ShadowLooper.idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag("AppUpdateNotesDialog"))

        // A second run for the same version shows no dialog and reports once through the callback,
        // which is the once-per-version rule.
        schedule()
        await("the second look") { resolvedWithoutDialog == 1 }
        assertNull(activity.supportFragmentManager.findFragmentByTag("AppUpdateNotesDialog"))

        // The review prompt is absent at 500 ms and present at 1100 ms, so its delay lies between
        // those two points.
        activity.lifecycleScope.launch { activity.showAppReviewPromptAfterDelay(activity) }
        advance(500)
        assertNull(activity.supportFragmentManager.findFragmentByTag("AppReviewPromptDialog"))
        advance(600)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AppReviewPromptDialog"))
    }

    @Test
    fun addWidgetDialogGuidesAndEntersTheApp() {
        val host = Robolectric.buildActivity(WidgetHost::class.java).setup().get()
        // DialogFragment.show commits its transaction asynchronously, so the main looper is idled
        // before the fragment is found by its tag.
        AddWidgetDialog().show(host.supportFragmentManager, "add_widget")
        ShadowLooper.idleMainLooper()
        val dialog = host.supportFragmentManager.findFragmentByTag("add_widget") as AddWidgetDialog
        dialog.binding.ivAddWidget.performClick()
        waitForToast("长按桌面空白处，在小组件中找到“云朵助眠”添加到桌面")
        dialog.binding.tvEnterApp.performClick()
        // Entering the app is delayed: nothing has started after 1000 ms, and MainActivity has
        // started by 2000 ms.
        advance(1_000)
        assertNull(shadowOf(host).nextStartedActivity)
        advance(1_000)
        assertEquals(MainActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }

    @Test
    fun webViewLoadsTheGivenPage() {
        val url = server.baseUrl() + "/pages/about.html"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("url", url)
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        // The inner web view's URL equals the url extra, so the activity loads the given address
        // unchanged.
        assertEquals(url, controller.get().binding.webView.webView.url)
        // The controller is taken through pause, stop and destroy so that the web view is torn
        // down inside the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun olderBedtimeReceiverPostsTheReminder() {
        val context = RuntimeEnvironment.getApplication()
        // onReceive is called directly with only the reminder_time extra. The posted text embeds
        // that time, and the notification is found by id 1001.
        SolmeZoBroadcastReceiver().onReceive(context, Intent().putExtra("reminder_time", "23:15"))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).getNotification(1001)
        assertEquals("该休息了，现在是 23:15", posted.extras.getString("android.text"))
    }
}
