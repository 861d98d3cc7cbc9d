/*
 * Drives DiscoveryFragment inside a bare FragmentActivity, with 24 extra posts added through
 * MixSquareRoutes and the playback service started first. The helpers read only the pager page
 * whose selection matches the fragment's current sort and filter and whose paging has loaded, so
 * reads after a sort or filter change wait for the new page. As a guest, the play, like and
 * publish taps are checked to start LoginActivity. After signing in, rebuildFeed reloads the feed
 * for the user. Likes, favourites, the play count and the draft prompt are then checked on the
 * server and in the started intent.
 */
package com.fenritia.cloudsleep.mixsquare

import android.app.Application
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.login.LoginActivity
import com.fenritia.cloudsleep.main.mix.DiscoveryFeedPageView
import com.fenritia.cloudsleep.main.mix.DiscoveryFragment
import com.fenritia.cloudsleep.main.mix.DiscoverySelection
import com.fenritia.cloudsleep.main.mix.FeedCardView
import com.fenritia.cloudsleep.mixsquare.draft.DraftCoverStore
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftRepository
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftSaveRequest
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishForm
import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareDetailActivity
import com.fenritia.cloudsleep.mixsquare.ui.publish.MixSquarePublishActivity
import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.playback.startPlaybackService
import app.database.DatabaseManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.backend.MixSquareRoutes

/** The discovery feed on the stand-in: sort, filter, paging, opening a post, and the sign-in gate of its actions. */
class DiscoveryFeedTest : AccountTestSupport() {

    /**
     * Picks the holder whose selection equals DiscoverySelection(sort, filter) and whose paging
     * state is loaded. It is null while a new page loads, so cards and titles read as empty until
     * then.
     */
    private fun page(f: DiscoveryFragment): DiscoveryFeedPageView? =
        f.feedPagerAdapter.holders.map { it.card }.firstOrNull { it.selection == DiscoverySelection(f.sort, f.filter) && it.pagingState?.isLoaded == true }

    /**
     * Only FeedCardView children currently laid out in the RecyclerView, which can be fewer than
     * the titles.
     */
    private fun cards(f: DiscoveryFragment): List<FeedCardView> =
        page(f)?.recyclerView?.let { rv -> (0 until rv.childCount).mapNotNull { rv.getChildAt(it) as? FeedCardView } }.orEmpty()

    /**
     * Titles come from the adapter's current list, so they count items that have not been laid out
     * yet.
     */
    private fun titles(f: DiscoveryFragment) = page(f)?.feedAdapter?.currentList?.map { it.title }.orEmpty()

    /**
     * The chip is found by its exact text among filterRow's children, each of which is cast to
     * TextView.
     */
    private fun chip(f: DiscoveryFragment, text: String) =
        (0 until f.filterRow.childCount).map { f.filterRow.getChildAt(it) as TextView }.first { it.text == text }

    @Test
    fun sortFilterPagingAndTheSignInGateOfPlayLikeFavouriteAndPublish() {
        val routes = MixSquareRoutes.of(server)
        val author = server.accounts.userByPhone("13900000000", true).id
        // Adds 24 free posts titled mix 0 to mix 23. Together with the server's own posts the
        // total is 26, which the second page confirms after the first page of 20.
        repeat(24) { routes.addPost(author, "FREE", "1").title = "mix $it" }
        // official-2, whose title 海边森林 is expected first, gets 9 plays so that the hot sort ranks
        // it above the rest.
        routes.posts.getValue("official-2").playCount = 9
        val app = RuntimeEnvironment.getApplication() as Application
        // The playback service is there before anything binds to it, as on a device.
        val service = startPlaybackService().get()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val f = DiscoveryFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        f.visible = true

        // hot first (the most played), a page of 20, the next page as the list is scrolled down
        await("the hot feed") { titles(f).size == 20 }
        assertEquals("海边森林", titles(f).first())
        // Scrolling far past the end loads the next page, taking the titles from 20 to 26.
        page(f)!!.recyclerView.scrollBy(0, 100_000)
        await("the second page") { titles(f).size == 26 }
        // newest first; the members' filter; a tag
        (f.sortOptionsRow.getChildAt(1)).performClick()
        await("the newest") { titles(f).firstOrNull() == "mix 23" }
        // The tag chips load separately, so the test waits for six chips before tapping the
        // members' chip and a tag chip.
        await("the tags") { f.filterRow.childCount == 6 }
        chip(f, "会员精选").performClick()
        await("the members' posts") { titles(f) == listOf("海边森林") }
        chip(f, "雨夜").performClick()
        await("the tag's posts") { titles(f) == listOf("雨夜小憩") }

        // a card opens the post; a guest's play, like and publish ask to sign in
        await("the card") { cards(f).isNotEmpty() }
        val card = cards(f).first()
        card.performClick()
        // nextStartedActivity removes the intent it returns, so each tap below is matched against
        // the one activity that tap started.
        assertEquals(MixSquareDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        card.playButton.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        card.likeButton.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        f.addButton!!.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // signed in: play plays the mix, like and favourite reach the server, publish offers the draft first
        val user = signedIn(PHONE).user.id
        // After signing in, the feed is rebuilt. The wait checks both the first post and ownerId
        // as user:<id>, which is the same key the draft is saved under further down.
        f.rebuildFeed()
        await("the feed of the user") { cards(f).firstOrNull()?.post?.postId == "official-1" && f.ownerId == "user:$user" }
        cards(f).first().likeButton.performClick()
        await("the like") { routes.posts.getValue("official-1").likers.contains(user) }
        cards(f).first().favoriteButton.performClick()
        await("the favourite") { routes.posts.getValue("official-1").favoriters.contains(user) }
        // The like and favourite labels show the new counts, 1 each.
        await("the counts shown") { cards(f).first().likeButton.text == "已赞 1" && cards(f).first().favoriteButton.text == "已收藏 1" }
        cards(f).first().playButton.performClick()
        await("the mix playing") { service.isGroupPlaying("SOUNDS") }
        // Playing from the card starts the SOUNDS group and counts one play on official-1.
        await("the play counted") { routes.posts.getValue("official-1").playCount == 1L }

        // Opens the app database with all migrations at version 10 and saves draft d1, titled 夜雨,
        // for user:<id> before publish is tapped.
        val database = DatabaseManager.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS, app, 10)
        runBlocking { MixSquareDraftRepository(database.mixSquareDraftDao(), DraftCoverStore(app)).save(MixSquareDraftSaveRequest(MixSquarePublishForm(title = "夜雨"), "d1"), "user:$user") }
        f.addButton!!.performClick()
        await("the draft prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val publish = shadowOf(activity).nextStartedActivity
        assertEquals("夜雨", (publish.getSerializableExtra(MixSquarePublishActivity.EXTRA_DRAFT) as MixSquareLocalDraft).form.title)
        assertEquals(MixSquarePublishActivity::class.java.name, publish.component!!.className)
        assertEquals("DISCOVERY", publish.getStringExtra(MixSquarePublishActivity.EXTRA_SOURCE))
    }
}
