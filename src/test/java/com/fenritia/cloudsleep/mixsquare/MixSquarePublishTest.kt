/*
 * Drives the mix-square publish screen under Robolectric against the test server: the story,
 * recipe and scene sheets, the draft dialog, and publishing, editing and a refused edit. Each test
 * calls signedIn(PHONE), opens the activity through open with any extras, then acts partly through
 * views inside the sheets' DialogFragments and partly straight on the screen's view model. Sheets,
 * catalogue loads and server answers arrive asynchronously, so reads that depend on them wait
 * first through await or the sheet helper. fillForm builds the smallest form the draft and publish
 * tests need, and results are checked in uiState, toasts and the server's posts and uploads.
 */
package com.fenritia.cloudsleep.mixsquare

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.mixsquare.mine.DraftStoreAdapter
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCover
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewMode
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewPhase
import com.fenritia.cloudsleep.mixsquare.ui.publish.MixSquarePublishActivity
import com.fenritia.cloudsleep.mixsquare.ui.publish.MixSquarePublishLoadState
import com.fenritia.cloudsleep.playback.onMain
import com.fenritia.cloudsleep.playback.startPlaybackService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.backend.MixSquareRoutes
import java.io.File

/** The publish screen on the stand-in: its three sheets, drafts, and publishing or updating a post. */
class MixSquarePublishTest : AccountTestSupport() {

    /**
     * A getter, so MixSquareRoutes.of(server) is looked up at each use, not once when the test
     * object is built.
     */
    private val routes get() = MixSquareRoutes.of(server)

    /**
     * Copies each pair in as a Serializable extra (such as the post id or the source) and runs the
     * activity through setup(), so it is created, started and resumed before the test touches it.
     */
    private fun open(vararg extras: Pair<String, java.io.Serializable>): MixSquarePublishActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MixSquarePublishActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(MixSquarePublishActivity::class.java, intent).setup().get()
    }

    /**
     * A DialogFragment gets its view only after the fragment transaction runs, so this waits for
     * the tagged fragment to have a view; it serves the bottom sheets and the confirm dialog
     * alike.
     */
    private fun MixSquarePublishActivity.sheet(tag: String): View {
        await("the $tag sheet") { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    /**
     * Collects every TextView's text at or below this view, depth first in child order; a view
     * that is neither a TextView nor a ViewGroup adds nothing.
     */
    private fun View.texts(): List<String> =
        if (this is TextView) listOf(text.toString())
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } }.orEmpty()

    /**
     * Leaves a form that can be saved or published: a title, official tag 1 and the grid's first
     * two sounds. The tag is set only after tags have loaded, and the recipe counts only once the
     * action button has copied the selection into the form.
     */
    private fun MixSquarePublishActivity.fillForm(title: String) {
        val vm = viewModel()
        await("the tags") { vm.uiState.value.references.tags.isNotEmpty() }
        vm.updateForm(vm.uiState.value.form.copy(title = title, officialTagIds = listOf(1)))
        findViewById<View>(R.id.publishRecipeRow).performClick()
        val grid = sheet("RECIPE").findViewById<RecyclerView>(R.id.audioGrid)
        await("the sounds") { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        sheet("RECIPE").findViewById<View>(R.id.actionButton).performClick()
        await("the recipe kept") { vm.uiState.value.form.recipe.size == 2 }
    }

    @Test
    fun storySheetTakesATitleDescriptionAndCover() {
        signedIn(PHONE)
        val screen = open()
        val story = screen.sheet("STORY")
        val vm = screen.viewModel()
        screen.findViewById<View>(R.id.publishSubmitButton).performClick()
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast())

        // The form caps lengths: 35 characters typed keep 30 in the title, and 250 keep 200 in the
        // description.
        story.findViewById<EditText>(R.id.titleInput).setText("a".repeat(35))
        story.findViewById<EditText>(R.id.descriptionInput).setText("b".repeat(250))
        assertEquals(30, vm.uiState.value.form.title.length)
        assertEquals(200, vm.uiState.value.form.description.length)

        val covers = story.findViewById<ViewGroup>(R.id.coverList)
        // Four default covers load asynchronously; the one at index 1 selects default cover id 2.
        await("the default covers") { covers.childCount == 4 }
        covers.getChildAt(1).performClick()
        assertEquals(2, (vm.uiState.value.form.cover as MixSquarePublishCover.Default).defaultCoverId)

        // The pick button starts ACTION_OPEN_DOCUMENT; answering RESULT_OK with a file URI makes
        // the cover Custom with that URI's string as its display URI.
        story.findViewById<View>(R.id.coverPickButton).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val image = Uri.fromFile(File.createTempFile("cover", ".png"))
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(image.toString(), (vm.uiState.value.form.cover as MixSquarePublishCover.Custom).displayUri)
    }

    @Test
    fun recipeSheetPicksUpToFourFreeSoundsAndPreviewsThem() {
        // The user's own mix plays in SOUNDS before the screen opens, so the test can check that
        // previews suspend it and closing the sheet brings it back.
        val service = startPlaybackService().get()
        onMain { service.addTrack("7", "audio/is_rain.wav", 0.5f, "SOUNDS"); service.playAllForGroup("SOUNDS") }
        await("the user's own mix playing") { service.isGroupPlaying("SOUNDS") }
        signedIn(PHONE)
        val screen = open()
        val vm = screen.viewModel()
        screen.findViewById<View>(R.id.publishRecipeRow).performClick()
        val sheet = screen.sheet("RECIPE")
        val grid = sheet.findViewById<RecyclerView>(R.id.audioGrid)
        // Cells are read by adapter position, so this waits for READY and for position 8 to be
        // bound, which needs at least nine sounds.
        await("the catalogue") { vm.uiState.value.audioState == MixSquarePublishLoadState.READY && grid.findViewHolderForAdapterPosition(8) != null }
        assertTrue(sheet.texts().containsAll(listOf("全部", "雨声", "自然", "会员")))
        fun tap(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

        tap(8)
        assertEquals("这个声音需要会员", ShadowToast.getTextOfLatestToast())
        (0..4).forEach(::tap)
        // Position 8 needs a membership and was refused, so of the taps on 0 to 4 the first four
        // are kept and the fifth gets the four-sound limit toast: ids 1 to 4.
        assertEquals("最多选择 4 个声音", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1", "2", "3", "4"), vm.uiState.value.recipeItems!!.map { it.audioId })

        sheet.findViewById<View>(R.id.previewView).performClick()
        await("the mix preview") { vm.previewState.value.mode == MixSquarePublishPreviewMode.SHEET_MIX && vm.previewState.value.phase == MixSquarePublishPreviewPhase.PLAYING }
        grid.findViewHolderForAdapterPosition(5)!!.itemView.findViewWithText("试听").performClick()
        await("one sound's preview") { vm.previewState.value.mode == MixSquarePublishPreviewMode.SHEET_SINGLE && vm.previewState.value.phase == MixSquarePublishPreviewPhase.PLAYING }
        assertEquals(grid.findViewHolderForAdapterPosition(5)!!.itemView.texts()[0], "birds")
        // While a preview plays the SOUNDS group is silent; closing the sheet sets the preview to
        // IDLE and SOUNDS plays again.
        assertTrue(!service.isGroupPlaying("SOUNDS"))
        sheet.findViewById<View>(R.id.closeButton).performClick()
        await("the user's own mix back") { vm.previewState.value.phase == MixSquarePublishPreviewPhase.IDLE && service.isGroupPlaying("SOUNDS") }
    }

    /**
     * Returns this view if it is a TextView with the text, else searches its direct children only;
     * no match makes first throw, and a non-matching view that is not a ViewGroup fails the cast.
     */
    private fun View.findViewWithText(text: String): View =
        if (this is TextView && this.text.toString() == text) this
        else (0 until (this as ViewGroup).childCount).map { getChildAt(it) }.first { it is TextView && it.text.toString() == text }

    @Test
    fun sceneSheetTogglesTagsAndTakesACustomOneOfFour() {
        signedIn(PHONE)
        val screen = open()
        val vm = screen.viewModel()
        screen.findViewById<View>(R.id.publishSceneRow).performClick()
        val sheet = screen.sheet("SCENE")
        val grid = sheet.findViewById<ViewGroup>(R.id.tagGrid)
        await("the tags") { grid.childCount == 4 }
        // Tapping cells 1 and 3 selects both and tapping 1 again clears it, leaving only the tag
        // at index 3, id 4, and a count of 1.
        grid.getChildAt(1).performClick()
        grid.getChildAt(3).performClick()
        grid.getChildAt(1).performClick()
        assertEquals(listOf(4), vm.uiState.value.form.officialTagIds)
        assertEquals("已选 1 个", sheet.findViewById<TextView>(R.id.selectedCountText).text.toString())
        sheet.findViewById<EditText>(R.id.customSceneInput).setText("安静的长夜")
        assertEquals("安静的长", vm.uiState.value.form.customTag)
        sheet.findViewById<View>(R.id.confirmButton).performClick()
        await("the scene shown") { screen.findViewById<TextView>(R.id.publishSceneRow).text.toString() == "冥想 · 安静的长" }
    }

    @Test
    fun draftIsSavedAndOfferedAgainToContinueDeleteOrDiscard() {
        val user = signedIn(PHONE).user.id
        val first = open()
        first.fillForm("夜雨草稿")
        // Saving finishes the screen with RESULT_OK; the draft is then read straight from the
        // repository under "user:" plus the user id.
        first.findViewById<View>(R.id.publishSaveDraftButton).performClick()
        await("the draft saved") { first.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        val repository = DraftStoreAdapter(first).draftRepository
        val saved = runBlocking { repository.listDrafts("user:$user") }.single()
        assertEquals(2, saved.form.recipe.size)

        // Each call opens a new screen with source DISCOVERY and waits for the draft dialog's
        // view.
        fun offered(): MixSquarePublishActivity = open("mix_square.publish.source" to "DISCOVERY").also { screen ->
            await("the draft dialog") { (screen.supportFragmentManager.findFragmentByTag("mix_square.publish.draft_dialog") as? DialogFragment)?.view != null }
        }
        fun MixSquarePublishActivity.tapInDialog(id: Int) =
            (supportFragmentManager.findFragmentByTag("mix_square.publish.draft_dialog") as DialogFragment).requireView().findViewById<View>(id).performClick()

        val continued = offered()
        continued.tapInDialog(R.id.continueButton)
        assertEquals("夜雨草稿", continued.viewModel().uiState.value.form.title)

        val discarded = offered()
        // Discard starts an empty form yet keeps the saved draft.
        discarded.tapInDialog(R.id.discardButton)
        assertEquals("", discarded.viewModel().uiState.value.form.title)
        assertEquals(1, runBlocking { repository.listDrafts("user:$user") }.size)

        val deleted = offered()
        deleted.tapInDialog(R.id.deleteButton)
        await("the draft deleted") { runBlocking { repository.listDrafts("user:$user") }.isEmpty() }
    }

    @Test
    fun publishUploadsTheOwnCoverThenUpdatesAndShowsARefusal() {
        val user = signedIn(PHONE).user.id
        val screen = open()
        screen.fillForm("海边的夜")
        // The four-byte cover is set through the view model, skipping the picker, so the upload
        // can be compared byte for byte.
        val image = File.createTempFile("cover", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        screen.viewModel().selectLocalCover(Uri.fromFile(image))
        screen.findViewById<View>(R.id.publishSubmitButton).performClick()
        val confirm = screen.sheet("mix_square.publish.confirm_dialog")
        assertTrue(confirm.texts().containsAll(listOf("确认发布", "海边的夜", "2 个声音", "雨夜")))
        confirm.findViewById<View>(R.id.confirmButton).performClick()
        await("the post published") { screen.isFinishing }
        val post = routes.posts.values.single { it.ownerId == user }
        assertEquals("海边的夜", post.title)
        assertEquals(listOf(1), post.tagIds)
        assertEquals(listOf<Byte>(1, 2, 3, 4), routes.uploads.getValue(post.coverUploadId).toList())

        // Opening with the post id loads that post; submitting after it loads updates it in place,
        // so the user still owns one post.
        val edit = open("mix_square.publish.post_id" to post.id)
        await("the post loaded") { edit.viewModel().uiState.value.form.title == "海边的夜" }
        edit.viewModel().updateForm(edit.viewModel().uiState.value.form.copy(title = "海边的早晨"))
        edit.findViewById<View>(R.id.publishSubmitButton).performClick()
        edit.sheet("mix_square.publish.confirm_dialog").findViewById<View>(R.id.confirmButton).performClick()
        await("the post updated") { edit.isFinishing }
        assertEquals("海边的早晨", routes.posts.getValue(post.id).title)
        assertEquals(1, routes.posts.values.count { it.ownerId == user })

        // This post has another owner: the server refuses the update, the status text shows it,
        // the screen stays open and the post remains.
        val others = open("mix_square.publish.post_id" to "official-1")
        await("the post loaded") { others.viewModel().uiState.value.form.title == "雨夜小憩" }
        others.findViewById<View>(R.id.publishSubmitButton).performClick()
        others.sheet("mix_square.publish.confirm_dialog").findViewById<View>(R.id.confirmButton).performClick()
        await("the refusal shown") { others.findViewById<TextView>(R.id.publishStatusText).text.toString() == "不是你的作品" }
        assertTrue(!others.isFinishing)
        assertNotNull(routes.posts["official-1"])
    }
}
