/*
 * Checks that a recipe sound kept on the server is refused to a non-member before any fetch, and
 * that a member's play downloads it once. The test adds a post owned by another account, fetches
 * its detail, turns the entry for audio 9 into an audio item and loads it through AudioFileConfig.
 * It then pays a membership order, plays the post from its detail screen, and loads the item again
 * to see it served from the cache, counting downloads through the server's fileFetches.
 */
package com.fenritia.cloudsleep.mixsquare

import android.content.Intent
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.audio.AudioFileConfig
import com.fenritia.cloudsleep.audio.RemoteAccessNone
import com.fenritia.cloudsleep.audio.RemoteAudioErrorKind
import com.fenritia.cloudsleep.audio.RemoteAudioPrepareException
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.mixsquare.domain.toAudioItem
import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareDetailActivity
import com.fenritia.cloudsleep.playback.startPlaybackService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.backend.AudioRoutes
import standin.backend.MixSquareRoutes
import standin.backend.TestBilling

/** A post whose recipe names a sound kept on the server: a member's play downloads it once into the cache. */
class MixSquareRemoteAudioTest : AccountTestSupport() {

    @Test
    fun aMemberPlaysARemoteSoundDownloadedOnceAndANonMemberIsRefused() {
        val service = startPlaybackService().get()
        signedIn(PHONE)
        // The post belongs to another account; its recipe, as fetched below, has two entries, one
        // with audio id 9.
        val post = MixSquareRoutes.of(server).addPost(server.accounts.userByPhone("13900000000", true).id, "PREMIUM", "1", "9")
        val app = RuntimeEnvironment.getApplication()
        val remote = runBlocking { com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRemoteDataSource().fetchDetail(post.id) }
            .recipe.first { it.audioId == "9" }.toAudioItem(post.id)
        // Not a member: the server's sound is refused before anything is fetched.
        val refused = runCatching { runBlocking { AudioFileConfig.load(app, remote, true, RemoteAccessNone) } }.exceptionOrNull()
        assertEquals(RemoteAudioErrorKind.FORBIDDEN, (refused as RemoteAudioPrepareException).kind)

        // A monthly order is created, marked paid on the server, and MembershipManager refreshed
        // so the app sees the membership.
        val order = runBlocking { MembershipManager.createOrder("pro_month_auto", "wechat_app") }.data!!.order
        TestBilling.markPaid(server, order.orderId)
        runBlocking { MembershipManager.refresh() }
        val intent = Intent(app, MixSquareDetailActivity::class.java).putExtra("mix_square_post_id", post.id)
        val screen = Robolectric.buildActivity(MixSquareDetailActivity::class.java, intent).setup().get()
        await("the post") { screen.binding.recipeList.childCount == 2 }
        screen.binding.playbackView.performClick()
        await("the mix playing") { service.isGroupPlaying("SOUNDS") }
        assertEquals(2, service.audioManagers.getValue("SOUNDS").getActiveTracks().size)
        // Playing both recipe sounds fetched file 9 exactly once.
        assertEquals(1, AudioRoutes.of(server).fileFetches["9"])

        // Played again, the sound comes from the cache.
        val again = runBlocking { AudioFileConfig.load(app, remote, true, RemoteAccessNone) }
        // A second load reports no download and the fetch count stays at 1.
        assertFalse(again.downloaded)
        assertEquals(1, AudioRoutes.of(server).fileFetches["9"])
    }
}
