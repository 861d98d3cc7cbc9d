/*
 * Robolectric tests of the sleep report screen against a test backend. A night is seeded into the
 * Room database; in one test it is uploaded and the tables are cleared to stand for another
 * device. The report fragment is hosted in a plain FragmentActivity, and its text is read back by
 * walking the view tree. The tests click through the week strip, the calendar sheet, the clip
 * sheet and the period tabs. They also check the membership gates that non-members meet.
 */
package com.fenritia.cloudsleep.sleep

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.membership.MembershipActivity
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.onMain
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.sleepmonitor.SleepStage
import com.fenritia.cloudsleep.sleepmonitor.StageEpoch
import com.fenritia.cloudsleep.sleepmonitor.JsonCodec
import com.fenritia.cloudsleep.sleepmonitor.db.AudioClip
import com.fenritia.cloudsleep.sleepmonitor.db.SleepDatabase
import com.fenritia.cloudsleep.sleepmonitor.db.SleepSession
import com.fenritia.cloudsleep.sleepreport.SleepReportFragment
import com.fenritia.cloudsleep.sleepreport.SleepReportUploader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.backend.BackendServer
import standin.backend.TestBilling
import java.io.File
import java.io.RandomAccessFile
import java.util.Calendar
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SleepReportTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = SleepDatabase.getInstance(app).sleepDao()
    /**
     * Today's local midnight, taken once when the test instance is made; all seeded times count
     * from it.
     */
    private val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    private val minute = 60_000L

    /** Tonight from 00:05 to 00:35 (light, light, deep, awake) with one second of talk at 00:20, kept here. */
    private fun seedNight(userId: String): Pair<SleepSession, AudioClip> {
        val start = midnight + 5 * minute
        // The epochs cover 00:05 to 00:35: two light epochs of 5 min, 15 min deep, then 5 min
        // awake. This matches the 600 s core, 900 s deep and 300 s awake set on the session.
        val stages = listOf(
            StageEpoch(SleepStage.LIGHT, start, start + 5 * minute), StageEpoch(SleepStage.LIGHT, start + 5 * minute, start + 10 * minute),
            StageEpoch(SleepStage.DEEP, start + 10 * minute, start + 25 * minute), StageEpoch(SleepStage.AWAKE, start + 25 * minute, start + 30 * minute),
        )
        val night = SleepSession(
            "night-1", userId, "NIGHT", "COMPLETED", start, start + 30 * minute, start, start + 25 * minute,
            deepSleepSec = 900, coreSleepSec = 600, awakeSec = 300, sleepScore = 78, stageEpochJson = JsonCodec.encode(stages),
        )
        val file = File(app.filesDir, "clip-1.wav")
        // 16 000 samples at 16 kHz make one second of talk, so the file is 44 + 32 000 bytes.
        writeWav(file, 16_000)
        val at = start + 15 * minute
        // The clip starts 15 min after 00:05, so it shows at 00:20, and it lasts 1000 ms.
        val clip = AudioClip("clip-1", night.sessionId, "speech", at, at + 1_000, 0.8, 60.0, file.absolutePath, at, at + 1_000, 1_000, file.length(), 60.0)
        onMain { dao.upsertSession(night); dao.insertClip(clip) }
        return night to clip
    }

    /** A 440 Hz tone of [samples] at 16 kHz, at half of full scale. */
    private fun writeWav(file: File, samples: Int) = RandomAccessFile(file, "rw").use { out ->
        fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        // Both helpers write little-endian, the byte order a WAV file uses.
        fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        // The RIFF size is 36 plus the data bytes; the fmt chunk is 16 bytes long, with PCM format
        // 1 and one channel.
        out.writeBytes("RIFF"); int(36 + samples * 2); out.writeBytes("WAVEfmt "); int(16); short(1); short(1)
        // 16 kHz, a byte rate of 16 000 × 2 = 32 000, 2-byte frames of 16 bits, then the data
        // size.
        int(16_000); int(32_000); short(2); short(16); out.writeBytes("data"); int(samples * 2)
        // 16 384 is half of the 32 768 full scale.
        repeat(samples) { short((16_384 * sin(2 * Math.PI * 440 * it / 16_000)).toInt()) }
    }

    private fun becomeMember(server: BackendServer) {
        // Creates a "pro_month" order, has the backend mark it paid, then refreshes the
        // entitlement; the assertion checks that recordingPlayback is now granted.
        val order = onMain { MembershipManager.createOrder("pro_month", "wechat_app") }.data!!.order
        TestBilling.markPaid(server, order.orderId)
        onMain { MembershipManager.fetchEntitlement() }
        assertTrue(MembershipManager.hasFeature("recordingPlayback"))
    }

    private fun host(): Pair<FragmentActivity, SleepReportFragment> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SleepReportFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment
    }

    /**
     * Walks depth-first and puts one line per leaf view, joined by newlines. Leaves that are not
     * TextViews give empty lines, so a contains check that spans lines assumes no such leaf sits
     * between them.
     */
    private fun texts(view: View): String =
        if (view is ViewGroup) (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) } else (view as? TextView)?.text?.toString().orEmpty()

    /**
     * Depth-first search for the first TextView whose text equals text exactly.
     */
    private fun find(root: View, text: String): View? =
        if (root is ViewGroup) (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else root.takeIf { (it as? TextView)?.text?.toString() == text }

    private fun sheet(): Dialog {
        // Waits for the most recently made dialog to be showing, so a sheet opened earlier and
        // still showing would also pass.
        waitFor("the clip's sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun awaitGate(activity: FragmentActivity, feature: String) {
        waitFor("the membership page for $feature") { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent it returns, so the next gate check waits for a
        // new start.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MembershipActivity::class.java.name, intent.component!!.className)
        assertEquals(feature, intent.getStringExtra(MembershipActivity.EXTRA_FEATURE))
    }

    @Test
    fun aMembersNightWithItsPeriodsAndClipTheWeekStripTheCalendarAndTheClipAnalysedAndPlayed() {
        val server = startBackend()
        // signIn runs before becomeMember so the order is made while signed in. The night goes to
        // the user looked up by phone with creation turned off.
        becomeMember(server.also { signIn(it) })
        val (night, clip) = seedNight(server.accounts.userByPhone("13800000000", false).id)
        // Gives the shadow media player a 60 s duration for the clip's path, so the clip can be
        // prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.clipPath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val (_, fragment) = host()

        waitFor("the night") { fragment.content.findViewWithTag<View>(night.sessionId) != null }
        val card = texts(fragment.content.findViewWithTag(night.sessionId))
        // The first argument is the failure message, so a failing check prints the whole card.
        assertTrue(card, card.contains("00:05 - 00:35  30分0秒"))
        assertTrue(card, card.contains("睡眠评分 78"))
        // consecutive epochs of one stage make one period
        assertTrue(card, card.contains("00:05 - 00:15  浅睡\n00:15 - 00:30  深睡\n00:30 - 00:35  清醒"))
        // 15 min of deep sleep and 10 min of light, from the session's 900 s and 600 s.
        assertTrue(card, card.contains("深睡 15分0秒  浅睡 10分0秒"))
        assertTrue(card, card.contains("00:20  梦话  1秒"))
        val today = SleepReportFragment.dayKey(midnight)
        // Week-strip cells are tagged by day key; today's cell is expected to end with the 0:30 of
        // the half-hour night.
        waitFor("the week strip") { (fragment.requireView().findViewWithTag<TextView>(today))?.text?.endsWith("0:30") == true }

        // the calendar marks the night's day; picking another day shows that day's (empty) report
        fragment.requireView().findViewById<View>(R.id.sleepReportCalendar).performClick()
        val calendar = sheet()
        val yesterday = SleepReportFragment.dayKey(midnight - 86_400_000L)
        // The calendar marks a day with a night in this blue.
        assertEquals(Color.rgb(120, 200, 255), calendar.window!!.decorView.findViewWithTag<TextView>(today).currentTextColor)
        // on the first of a month, yesterday is a month back
        if (calendar.window!!.decorView.findViewWithTag<View>(yesterday) == null) find(calendar.window!!.decorView, "‹")!!.performClick()
        calendar.window!!.decorView.findViewWithTag<View>(yesterday).performClick()
        waitFor("the empty day") { texts(fragment.content).startsWith("暂无睡眠记录") }
        // Today's week-strip cell brings the report back to today.
        fragment.requireView().findViewWithTag<View>(today).performClick()
        waitFor("the night again") { fragment.content.findViewWithTag<View>(night.sessionId) != null }

        // the clip's sheet: its analysis, then play and pause
        fragment.content.findViewWithTag<View>(clip.eventId).performClick()
        val detail = sheet().window!!.decorView
        assertNotNull(find(detail, "梦话片段"))
        find(detail, "分析声音")!!.performClick()
        waitFor("the analysis") { find(detail, "最响 81dB，平均 81dB，100% 的时间接近最响") != null }
        detail.findViewWithTag<TextView>("play:clip-1").performClick()
        waitFor("playing") { detail.findViewWithTag<TextView>("play:clip-1").text.startsWith("❚❚ 正在播放") }
        // The fragment's own player follows the button: it is playing after the first click and
        // paused after the second.
        assertTrue(fragment.mediaPlayer!!.isPlaying)
        detail.findViewWithTag<TextView>("play:clip-1").performClick()
        waitFor("paused") { detail.findViewWithTag<TextView>("play:clip-1").text == "▶ 播放录音" }
        assertFalse(fragment.mediaPlayer!!.isPlaying)
    }

    @Test
    fun aNonMemberMeetsTheGatesOfTheClipTheCalendarAndTheTrend() {
        val server = startBackend()
        val (night, clip) = seedNight(signIn(server).id)
        val (activity, fragment) = host()
        waitFor("the night") { fragment.content.findViewWithTag<View>(night.sessionId) != null }

        fragment.content.findViewWithTag<View>(clip.eventId).performClick()
        awaitGate(activity, "sleepEventDetails")
        // The gate opens in place of the sheet, so no dialog is made at all.
        assertNull(ShadowDialog.getLatestDialog())
        fragment.requireView().findViewById<View>(R.id.sleepReportCalendar).performClick()
        awaitGate(activity, "detailedSleepRecords")
        fragment.requireView().findViewById<View>(R.id.sleepReportTabMonth).performClick()
        awaitGate(activity, "trendReports")
        // For a non-member, the month tab opens the gate and the period stays at DAY.
        assertEquals(SleepReportFragment.Period.DAY, fragment.period)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aNightSentToTheServerShowsOnAnotherDeviceWithItsClipTheMonthAndTheYear() {
        val server = startBackend()
        val (night, clip) = seedNight(signIn(server).id)
        // Uploads the night and its clip, after which the session is marked SYNCED.
        onMain { SleepReportUploader.uploadPending(app) }
        assertEquals("SYNCED", onMain { dao.getSession(night.sessionId, night.userId) }!!.syncState)
        // A second session for the same account provides a token for the play-url request.
        val url = getJson(server, "/api/sleep/audio-clips/${clip.eventId}/play-url", server.accounts.open(server.accounts.userByPhone("13800000000", false), "Pixel", "android", "code").token)
            .getJSONObject("data").getString("url")
        // The server URL gets a 60 s duration, since on this device the clip plays from there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // another device: nothing here but the account
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { SleepDatabase.getInstance(app).clearAllTables() }
        // becomeMember runs after the wipe, so the night can only come back from the server.
        becomeMember(server)
        val (_, fragment) = host()

        waitFor("the server's night") { fragment.content.findViewWithTag<View>(night.sessionId) != null }
        val card = texts(fragment.content.findViewWithTag(night.sessionId))
        // The card marks the night as loaded from the server, and the clip row carries a cloud
        // mark.
        assertTrue(card, card.contains("睡眠评分 78  云端记录"))
        assertTrue(card, card.contains("00:15 - 00:30  深睡"))
        assertTrue(card, card.contains("00:20  梦话  1秒  ☁"))
        // With one 30-minute night scored 78 in the last 7 days, the average, best and worst all
        // read 78.
        waitFor("the week's figures") { texts(fragment.requireView().findViewById(R.id.sleepReportWeekStrip)).contains("近 7 天平均 30分0秒 · 78 分  最佳 78 分  最差 78 分") }

        fragment.content.findViewWithTag<View>(clip.eventId).performClick()
        val detail = sheet().window!!.decorView
        detail.findViewWithTag<TextView>("play:clip-1").performClick()
        waitFor("playing from the server") { detail.findViewWithTag<TextView>("play:clip-1").text.startsWith("❚❚ 正在播放") }
        sheet().dismiss()

        fragment.requireView().findViewById<View>(R.id.sleepReportTabMonth).performClick()
        waitFor("the month") { texts(fragment.content).startsWith("共 1 晚，平均睡眠 30分0秒，平均评分 78") }
        // Month rows are headed by the day key, followed by the count of nights, the average
        // duration and the score.
        assertTrue(texts(fragment.content).contains(SleepReportFragment.dayKey(midnight) + "\n1 晚 · 平均 30分0秒 · 78 分"))
        fragment.requireView().findViewById<View>(R.id.sleepReportTabYear).performClick()
        // The year view's row starts with the first seven characters of today's day key.
        waitFor("the year") { texts(fragment.content).contains(SleepReportFragment.dayKey(midnight).take(7) + "\n1 晚") }
    }

    @Test
    fun aNightWhoseClipFailsToGoStaysPendingUntilItGoes() {
        val server = startBackend()
        val (night, clip) = seedNight(signIn(server).id)
        val wav = File(clip.clipPath).readBytes()
        // An empty file makes the clip's upload fail, and the night then stays PENDING.
        File(clip.clipPath).writeBytes(ByteArray(0))
        onMain { SleepReportUploader.uploadPending(app) }
        assertEquals("PENDING", onMain { dao.getSession(night.sessionId, night.userId) }!!.syncState)

        // With the bytes restored, the next upload sends both the night and the clip, and the clip
        // is marked UPLOADED.
        File(clip.clipPath).writeBytes(wav)
        onMain { SleepReportUploader.uploadPending(app) }
        assertEquals("SYNCED", onMain { dao.getSession(night.sessionId, night.userId) }!!.syncState)
        assertEquals("UPLOADED", onMain { dao.getEvents(night.sessionId) }.single().uploadStatus)
    }

    @Test
    fun aClipKeptHereAndOnTheServerShowsOnceAndStaysOutOnceDeleted() {
        val server = startBackend()
        signIn(server)
        becomeMember(server)
        val (night, clip) = seedNight(server.accounts.userByPhone("13800000000", false).id)
        // Uploaded first, so the screen finds the clip both in the database and on the server.
        onMain { SleepReportUploader.uploadPending(app) }
        val (_, fragment) = host()
        // One clip for the night in clipsBySession means the local and server copies were merged.
        waitFor("the night with the server's copy") { fragment.clipsBySession[night.sessionId]?.size == 1 && fragment.content.findViewWithTag<View>(night.sessionId) != null }
        // Splitting on the clip's row text gives one more part than there are matches, so this
        // expects exactly one row.
        assertEquals(1, texts(fragment.content).split("梦话  1秒").size - 1)

        fragment.content.findViewWithTag<View>(clip.eventId).performClick()
        // Deleting from the sheet removes the row, the local file and the database entry.
        find(sheet().window!!.decorView, "删除")!!.performClick()
        waitFor("the clip gone") { fragment.content.findViewWithTag<View>(night.sessionId) != null && fragment.content.findViewWithTag<View>(clip.eventId) == null }
        assertTrue(texts(fragment.content).contains("声音片段 0 个"))
        assertFalse(File(clip.clipPath).exists())
        assertEquals(emptyList<AudioClip>(), onMain { dao.getEvents(night.sessionId) })
    }

    @Test
    fun aNightOpenedByItsIdShowsItsDayWithThatNightFirst() {
        // Two days back, early runs 01:00 to 01:40 and late runs 03:00 to 03:40.
        val day = midnight - 2 * 86_400_000L
        val early = SleepSession("early", "guest", "NAP", "COMPLETED", day + 60 * minute, day + 100 * minute)
        val late = SleepSession("late", "guest", "NAP", "COMPLETED", day + 180 * minute, day + 220 * minute)
        onMain { dao.upsertSession(early); dao.upsertSession(late) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Opening by EXTRA_SESSION_ID "late" should select that night's day.
        val fragment = SleepReportFragment().apply { arguments = android.os.Bundle().apply { putString(SleepReportFragment.EXTRA_SESSION_ID, "late") } }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        waitFor("the night's day") { fragment.content.childCount == 3 }
        // The calendar is set to the end time of the opened night.
        assertEquals(day + 220 * minute, fragment.calendar.timeInMillis)
        // Children 0 and 2 are the two nights' cards, with late first even though early began
        // sooner; child 1 lies between them.
        assertEquals(listOf("late", "early"), listOf(0, 2).map { fragment.content.getChildAt(it).tag })
    }
}
