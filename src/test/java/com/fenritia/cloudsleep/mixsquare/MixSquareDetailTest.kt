/*
 * Opens MixSquareDetailActivity with the mix_square_post_id extra and checks what it shows against
 * the posts held by MixSquareRoutes. Tests wait for recipeList to hold two rows as the sign that
 * the post has loaded. They then drive playback, preview, like, favourite and report, and assert
 * on the server's post objects. texts() walks the view tree to gather every TextView's text, so
 * labels can be checked without knowing their ids.
 */
package com.fenritia.cloudsleep.mixsquare

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreview
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewStatus
import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareDetailActivity
import com.fenritia.cloudsleep.playback.advance
import com.fenritia.cloudsleep.playback.startPlaybackService
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.backend.MixSquareRoutes

/** The post detail screen on the stand-in: the post, playing it, like, favourite and report. */
class MixSquareDetailTest : AccountTestSupport() {

    /**
     * A getter, so each use looks up the routes of the current server.
     */
    private val routes get() = MixSquareRoutes.of(server)

    private fun open(postId: String): MixSquareDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MixSquareDetailActivity::class.java)
            .putExtra("mix_square_post_id", postId)
        return Robolectric.buildActivity(MixSquareDetailActivity::class.java, intent).setup().get()
    }

    /**
     * Recurses into ViewGroups and collects each TextView's text in child order; any other view
     * contributes nothing.
     */
    private fun MixSquareDetailActivity.texts(group: View = binding.root): List<String> =
        if (group is TextView) listOf(group.text.toString())
        else (group as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun postLoadsAndMissingPostShowsError() {
        val screen = open("official-1")
        // Two recipe rows mark the post as loaded.
        await("the post") { screen.binding.recipeList.childCount == 2 }
        assertEquals("雨夜小憩", screen.binding.recipeTitleText.text.toString())
        assertTrue(screen.texts().containsAll(listOf("官方", "免费", "共 2 个声音", "# 雨夜", "rain", "音量 60%")))

        val missing = open("no-such-post")
        // An unknown id shows the empty state with its not-found message.
        await("the error") { missing.binding.emptyStateView.visibility == View.VISIBLE }
        assertTrue(missing.texts(missing.binding.emptyStateView).contains("作品不存在或已下架"))
    }

    @Test
    fun fullAccessPlaysTheRecipeAndCountsThePlayLeavingOutUnavailableSounds() {
        val service = startPlaybackService().get()
        signedIn(PHONE)
        // The post is given sounds 1 and 999. Both show as recipe rows, but only one track becomes
        // active in SOUNDS, and the play is still counted.
        val post = routes.addPost(server.accounts.userByPhone("13900000000", true).id, "FREE", "1", "999")
        val screen = open(post.id)
        await("the post") { screen.binding.recipeList.childCount == 2 }
        screen.binding.playbackView.performClick()
        await("the mix playing") { service.isGroupPlaying("SOUNDS") }
        assertEquals(1, service.audioManagers.getValue("SOUNDS").getActiveTracks().size)
        await("the play counted") { post.playCount == 1L }
        await("the count shown") { screen.binding.playCountText.text.toString() == "1 次播放" }
    }

    @Test
    fun nonMemberHearsThePreviewOfAPremiumPostUntilItsEnd() {
        val service = startPlaybackService().get()
        signedIn(PHONE)
        val screen = open("official-2")
        await("the post") { screen.binding.recipeList.childCount == 2 }
        screen.binding.playbackView.performClick()
        // official-2 is premium for this non-member, so the tap starts the preview controller
        // instead of the SOUNDS group and shows the remaining time.
        await("the preview playing") { MixSquarePreview.controller.state.value.status == MixSquarePreviewStatus.PLAYING }
        assertEquals(View.VISIBLE, screen.binding.playbackView.remainingText.visibility)
        assertTrue(!service.isGroupPlaying("SOUNDS"))
        // After 31 s on the clock the preview reaches COMPLETED, and no play is counted for it.
        advance(31_000)
        await("the preview's end") { MixSquarePreview.controller.state.value.status == MixSquarePreviewStatus.COMPLETED }
        assertEquals(0L, routes.posts.getValue("official-2").playCount)
    }

    @Test
    fun likeFavouriteAndReportReachTheServer() {
        val user = signedIn(PHONE).user.id
        val screen = open("official-1")
        await("the post") { screen.binding.recipeList.childCount == 2 }
        // The secondary and primary action views are tapped once each; the wait shows that between
        // them they like and favourite the post.
        screen.binding.secondaryActionView.performClick()
        screen.binding.primaryActionView.performClick()
        val post = routes.posts.getValue("official-1")
        await("like and favourite") { post.likers.contains(user) && post.favoriters.contains(user) }
        await("the counts shown") { screen.binding.secondaryActionView.labelText.text == "1" && screen.binding.primaryActionView.labelText.text == "1" }

        // The third action opens the report sheet. Submitting with no reason picked disables the
        // button at once, and the sheet closes after the server has recorded one report containing
        // 内容不当.
        screen.binding.tertiaryActionView.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val submit = sheet.findViewById<TextView>(com.fenritia.cloudsleep.R.id.submitButton)
        submit.performClick()
        assertTrue(!submit.isEnabled)
        await("the report") { post.reports.size == 1 && !sheet.isShowing }
        assertTrue(post.reports[0].contains("内容不当"))
    }
}
