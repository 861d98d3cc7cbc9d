/*
 * Robolectric tests of the leaderboard screen against a test backend. Listening time is posted as
 * final play-progress events, then the activity is opened and its rows, rank and labels are read
 * off the laid-out list. JUnit makes a new instance for each test, so each test gets its own
 * backend, which is closed after that test.
 */
package com.fenritia.cloudsleep.sleep

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fenritia.cloudsleep.leaderboard.LeaderboardActivity
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    private val server = startBackend()

    @After
    fun stop() {
        closeWhatTheTestLeftOpen()
        server.close()
    }

    /** Today's listening starts today, even just after midnight. */
    private fun listen(userId: String, seconds: Int, startedAt: Instant = maxOf(
        Instant.now().minusSeconds(seconds.toLong()),
        java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant(),
    )) {
        // Each call gets a fresh event id, and endedAt is startedAt plus the given seconds.
        val body = JSONObject().put("userId", userId).put("eventId", UUID.randomUUID().toString())
            .put("sessionId", "s").put("deviceId", "d").put("startedAt", startedAt.toString())
            .put("endedAt", startedAt.plusSeconds(seconds.toLong()).toString()).put("effectiveSeconds", seconds).put("isFinal", true)
        // The code checked here is the code field inside the JSON answer.
        assertEquals(200, postJson(server, "/api/listening/play-progress", body).getInt("code"))
    }

    private fun rows(activity: LeaderboardActivity): List<String> {
        val list = activity.binding.leaderboardList
        // Measuring and laying out at a fixed 1080×1920 makes the list create its row views
        // without a window; every child of a row must be a TextView, or the cast throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i) as android.view.ViewGroup
            (0 until row.childCount).joinToString(" ") { (row.getChildAt(it) as TextView).text }
        }
    }

    @Test
    fun listenersAreRankedByTimeWithTheUsersOwnRankAndTheTotalBoardOnItsTab() {
        val other = server.accounts.userByPhone("13900000001", true)
        val me = signIn(server)
        listen(other.id, 3600)
        listen(me.id, 1200)
        // These 7200 s lie three days back, so they count only on the total board. Daily: other
        // 3600 s ranks above my 1200 s. Total: my 1200 + 7200 = 8400 s (2 h 20 min) ranks above
        // other's 3600 s.
        listen(me.id, 7200, Instant.now().minusSeconds(3 * 86_400L))

        val activity = Robolectric.buildActivity(LeaderboardActivity::class.java).setup().get()
        // The board and the user's own place come from two answers.
        waitFor("the daily board") { activity.presenter.state.items.size == 2 && activity.binding.currentName.text.isNotEmpty() }
        assertEquals(listOf("1 用户0001 1小时0分钟", "2 用户0000 20分钟"), rows(activity))
        assertEquals("2", activity.binding.currentRank.text)
        assertEquals("用户0000", activity.binding.currentName.text)
        assertEquals("已上榜", activity.binding.currentRankLabel.text)

        // The old board already had two items, so the wait keys on the new first row.
        activity.binding.tabTotal.performClick()
        waitFor("the total board") { activity.presenter.state.items.firstOrNull()?.name == "用户0000" }
        assertEquals(listOf("1 用户0000 2小时20分钟", "2 用户0001 1小时0分钟"), rows(activity))
        assertEquals("1", activity.binding.currentRank.text)
    }

    @Test
    fun aSignedOutVisitorSeesTheErrorAndAnEmptyBoard() {
        // No signIn here, so the board is requested without a session.
        val activity = Robolectric.buildActivity(LeaderboardActivity::class.java).setup().get()
        waitFor("the error") { activity.presenter.state.error != null }
        // Idling the main looper lets the posted toast show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals("暂未上榜", activity.binding.currentRankLabel.text)
    }
}
