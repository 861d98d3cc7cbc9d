/*
 * Tests SettingFragment hosted in a plain AppCompatActivity. It checks that the stored total
 * listening time is shown in hours and minutes with a matching level avatar, that the version and
 * reminder time are shown, and that the reminder time is re-read on resume. It also checks that
 * rows open the privacy page, the reminder and the FAQ, and that the music switch stores auto
 * play. Finally it checks that feedback copies an address to the clipboard when no mail app
 * exists, and that rating shows a toast with no store installed or opens the app's page in an
 * installed store from the fragment's list.
 */
package com.fenritia.cloudsleep.settings

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel
import com.fenritia.cloudsleep.main.setting.SettingFragment
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.requentquestion.FrequentQuestionsActivity
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.fenritia.cloudsleep.playback.waitFor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTabTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Returns the controller along with the fragment so a test can drive the lifecycle, e.g. pause
     * and resume to make the fragment reload.
     */
    private fun openSettings(): Pair<ActivityController<AppCompatActivity>, SettingFragment> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val fragment = SettingFragment()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return controller to fragment
    }

    @Test
    fun showsListeningTimeInWordsLevelAvatarVersionAndTheReminderTime() {
        // The total is 11 × 3600 + 61 = 39661 seconds, i.e. 11 h 1 min 1 s. The leftover second
        // counts as a further minute, so the label shows 11 hours 2 minutes and selects level
        // avatar 2.
        runBlocking { SoundingTimeRecordModel().saveOrUpdateTotalSoundingTime(11 * 3600L + 61) }
        val (controller, fragment) = openSettings()
        val binding = fragment.binding

        // the total is read off the main thread
        waitFor("the listening time and its level") {
            binding.userName.text.toString() == "云朵陪你听了 11 小时 2 分钟，愿梦安稳" &&
                binding.userAvatar.drawable?.let { shadowOf(it).createdFromResId } == R.mipmap.level_avatar_2
        }
        assertEquals("云朵陪你听了 11 小时 2 分钟，愿梦安稳", binding.userName.text.toString())
        assertEquals(R.mipmap.level_avatar_2, shadowOf(binding.userAvatar.drawable).createdFromResId)
        assertEquals("1.0.0", binding.version.rightText)
        assertEquals(context.getString(R.string.solmezo_reminder_off), binding.solmeZo.rightText)

        // Turning the reminder on in storage with hour 6 and minute 5, then pausing and resuming,
        // makes the fragment re-read the setting. It shows the time zero-padded as "06:05".
        ViewEffectsHelper.defaultMMKV.encode("key_is_sleep_reminder_open", true)
        ViewEffectsHelper.defaultMMKV.encode("sleep_reminder_settings", """{"hour":6,"minute":5,"selectedDays":[0]}""")
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("06:05", binding.solmeZo.rightText)
    }

    @Test
    fun rowsOpenPrivacyReminderAndFaqAndTheSwitchStoresAutoPlay() {
        val (controller, fragment) = openSettings()
        val binding = fragment.binding
        val shadowActivity = shadowOf(controller.get())

        // One click turns the switch on, and the fragment stores key_is_auto_play_audio as true.
        binding.musicSwitch.settingSwitchButton!!.performClick()
        assertTrue(ViewEffectsHelper.getBooleanSetting("key_is_auto_play_audio", false))

        // The userLogout row opens the privacy page as an ACTION_VIEW intent for an https address.
        binding.userLogout.performClick()
        val privacy = shadowActivity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertTrue(privacy.dataString!!.startsWith("https://"))

        binding.solmeZo.performClick()
        assertEquals(SolmeZoActivity::class.java.name, shadowActivity.nextStartedActivity.component?.className)

        binding.userDelete.performClick()
        assertEquals(FrequentQuestionsActivity::class.java.name, shadowActivity.nextStartedActivity.component?.className)
    }

    @Test
    fun feedbackFallsBackToTheClipboardAndRatingOpensAnInstalledStoreOrSaysThereIsNone() {
        val (controller, fragment) = openSettings()
        val binding = fragment.binding
        val shadowActivity = shadowOf(controller.get())

        // no mail app: the address is copied
        binding.audioPlayWay.performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals("feedback@mail.example", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("feedback@mail.example"))

        // no store: a toast
        binding.helpFeedback.performClick()
        assertEquals(context.getString(R.string.no_market_found), ShadowToast.getTextOfLatestToast())

        // an installed store from the list opens at this app's page
        val packageManager = shadowOf(context.packageManager)
        // The package, its activity and an ACTION_VIEW filter for the store's scheme are installed
        // together. This makes the store both present and able to resolve the details link.
        packageManager.installPackage(PackageInfo().apply { packageName = "com.xiaomi.market" })
        val store = ComponentName("com.xiaomi.market", "com.xiaomi.market.DetailsActivity")
        packageManager.addActivityIfNotPresent(store)
        packageManager.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mimarket") })
        // The next click opens the details link for this app's package name and pins the intent to
        // the store's package.
        binding.helpFeedback.performClick()
        val opened = shadowActivity.nextStartedActivity
        assertEquals(Uri.parse("mimarket://details?id=${context.packageName}"), opened.data)
        assertEquals("com.xiaomi.market", opened.`package`)
    }
}
