/*
 * Checks MixSquareMineActivity: the sign-in gate, a list with one local draft ahead of the user's
 * posts, paging at 50, and draft and post actions that take effect only after a confirm. Drafts
 * live in the app database through MixSquareDraftRepository under the owner key user:<id>, while
 * posts live in MixSquareRoutes, and the adapter puts the draft first. Dialog.tap finds buttons by
 * their label, and row() forces a layout so that view holders exist for the rows being driven.
 */
package com.fenritia.cloudsleep.mixsquare

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.database.DatabaseManager
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.login.LoginActivity
import com.fenritia.cloudsleep.mixsquare.draft.DraftCoverStore
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftRepository
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftSaveRequest
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareDraftItem
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareMineAction
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishForm
import com.fenritia.cloudsleep.mixsquare.mine.MixSquarePostItem
import com.fenritia.cloudsleep.mixsquare.ui.mine.MixSquareMineActivity
import com.fenritia.cloudsleep.mixsquare.ui.mine.MixSquareMineItemView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.backend.MixSquareRoutes

/** My posts on the stand-in: the sign-in gate, drafts and posts by pages, and each action after confirming. */
class MixSquareMineTest : AccountTestSupport() {

    /** Taps the button showing [text] (a title of the same text is no button). */
    private fun Dialog.tap(text: String) {
        // find collects every TextView showing the text. button climbs to the nearest clickable
        // view at or above it, so a matching TextView with no clickable ancestor gives null and is
        // skipped.
        fun find(v: View): List<View> = if (v is TextView && v.text.toString() == text) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
        fun button(v: View): View? = if (v.isClickable) v else (v.parent as? View)?.let(::button)
        // firstNotNullOf throws if no matching text has a clickable view at or above it.
        find(window!!.decorView).firstNotNullOf(::button).performClick()
    }

    private fun MixSquareMineActivity.row(position: Int): MixSquareMineItemView {
        val list = findViewById<androidx.recyclerview.widget.RecyclerView>(com.fenritia.cloudsleep.R.id.mix_square_recycler_view)
        // After scrolling, the list is measured and laid out at 1080x1920 by hand, so that the
        // holder for the position exists before it is looked up.
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView as MixSquareMineItemView
    }

    @Test
    fun signedOutItAsksForSignInAndCloses() {
        val controller = Robolectric.buildActivity(MixSquareMineActivity::class.java).setup()
        // When signed out, the screen starts LoginActivity for a result, and a RESULT_CANCELED
        // result finishes it.
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun signedInItListsDraftsAndPostsByPagesAndActsAfterConfirming() {
        val user = signedIn(PHONE).user.id
        val routes = MixSquareRoutes.of(server)
        // Adds 52 posts by the user and one by another account. The first page holds 50, so
        // hasMore is set, the adapter has 51 items (1 draft plus 50 posts) and the count reads 52.
        val posts = (1..52).map { routes.addPost(user, "FREE", "1") }
        val others = routes.addPost(server.accounts.userByPhone("13900000000", true).id, "FREE", "1")
        val app = RuntimeEnvironment.getApplication()
        // The draft is saved straight into the app database under user:<id> before the screen
        // opens, so it is the first item in the list.
        val database = DatabaseManager.obtain(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS, app, 10)
        val drafts = MixSquareDraftRepository(database.mixSquareDraftDao(), DraftCoverStore(app))
        runBlocking { drafts.save(MixSquareDraftSaveRequest(MixSquarePublishForm(title = "半成品"), "d1"), "user:$user") }

        val screen = Robolectric.buildActivity(MixSquareMineActivity::class.java).setup().get()
        await("the draft and the first page") { screen.viewModel.uiState.value.let { it.drafts.size == 1 && it.posts.size == 50 && it.hasMore } && screen.adapter.currentList.size == 51 }
        assertEquals("52", screen.countText.text.toString())
        // Scrolling to the end loads the next page.
        val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(com.fenritia.cloudsleep.R.id.mix_square_recycler_view)
        // Row 48 is laid out first so the list has holders near its end; the 400 px scroll then
        // reaches the end and loads the last 2 posts.
        screen.row(48)
        list.scrollBy(0, 400)
        await("the second page") { screen.viewModel.uiState.value.posts.size == 52 && !screen.viewModel.uiState.value.hasMore }

        // Delete the draft after confirming.
        assertTrue(screen.adapter.currentList[0] is MixSquareDraftItem)
        // On the draft row, the edit button opens a sheet with the delete option. Deleting leaves
        // a post at position 0 and empties the repository for this owner.
        screen.row(0).editButton.performClick()
        ShadowDialog.getLatestDialog().tap("删除草稿")
        await("the draft deleted") { screen.adapter.currentList[0] is MixSquarePostItem && !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(runBlocking { drafts.loadDrafts("user:$user") }.isEmpty())

        // Unpublish, republish and delete the newest post through its more sheet.
        val newest = posts.last()
        screen.row(0).clickArea.performClick()
        // Each action is tapped twice: once in the more sheet, and once in the confirm dialog that
        // follows with the same label.
        ShadowDialog.getLatestDialog().tap("下架")
        ShadowDialog.getLatestDialog().tap("下架")
        await("unpublished") { newest.status == "AUTHOR_UNPUBLISHED" && (screen.adapter.currentList[0] as? MixSquarePostItem)?.post?.status == "AUTHOR_UNPUBLISHED" }
        screen.row(0).clickArea.performClick()
        ShadowDialog.getLatestDialog().tap("重新发布")
        ShadowDialog.getLatestDialog().tap("重新发布")
        await("republished") { newest.status == "PUBLISHED" && (screen.adapter.currentList[0] as? MixSquarePostItem)?.post?.status == "PUBLISHED" }
        screen.row(0).clickArea.performClick()
        ShadowDialog.getLatestDialog().tap("删除")
        ShadowDialog.getLatestDialog().tap("删除")
        // Deleting marks the post DELETED on the server and removes it from uiState.
        await("deleted") { newest.status == "DELETED" && screen.viewModel.uiState.value.posts.none { it.postId == newest.id } }

        // Another user's post is refused by the server and stays.
        assertFalse(runBlocking { screen.viewModel.mineStore.performAction(others.id, MixSquareMineAction.DELETE) })
        assertEquals("PUBLISHED", others.status)
    }
}
