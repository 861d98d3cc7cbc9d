/*
 * Builds the publish form in code: three rows that open the story, recipe and scene sheets, a
 * status line, and save-draft and submit buttons. The form itself lives in
 * MixSquarePublishViewModel. onCreate starts it from the intent's post id or serialized draft and
 * launches observeState, while render writes a MixSquarePublishUiState into the views and reacts
 * to its draft offer and its published result. Sheets and dialogs are fragments shown under tags,
 * and they are not shown once the fragment manager has saved its state. A saved draft or a
 * published result closes the screen with RESULT_OK.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import com.fenritia.cloudsleep.mixsquare.mine.DraftStoreAdapter
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStep
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishValidator
import com.fenritia.cloudsleep.models.AudioItemBean
import kotlinx.coroutines.launch

/**
 * The mix square's publish screen: the host of the story, recipe and scene sheets and of the
 * confirm and draft dialogs. Started by DiscoveryFragment (by class name, source DISCOVERY; the
 * newest saved draft is offered) and by MixSquareMineActivity (source MINE, with a draft to
 * continue or a post to edit). A saved draft or a published post ends it with RESULT_OK.
 */
class MixSquarePublishActivity : AppCompatActivity() {
    /**
     * A missing source counts as MINE, so a saved draft is offered only when a caller passes
     * DISCOVERY explicitly.
     */
    val source: String get() = intent.getStringExtra(EXTRA_SOURCE) ?: SOURCE_MINE
    /**
     * A blank id counts as none, so "" or "  " starts a new post rather than an edit.
     */
    val postId: String? get() = intent.getStringExtra(EXTRA_POST_ID)?.takeIf { it.isNotBlank() }
    /**
     * API 33 added the typed getSerializableExtra; older versions use the untyped form with a safe
     * cast, which gives null when the extra is missing or of another type.
     */
    val restoredDraft: MixSquareLocalDraft?
        get() = if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra(EXTRA_DRAFT, MixSquareLocalDraft::class.java)
        else @Suppress("DEPRECATION") (intent.getSerializableExtra(EXTRA_DRAFT) as? MixSquareLocalDraft)

    private val model: MixSquarePublishViewModel by viewModels()
    private lateinit var storyRow: TextView
    private lateinit var recipeRow: TextView
    private lateinit var sceneRow: TextView
    private lateinit var statusText: TextView
    /**
     * Stays 0 until showAudios runs, so the recipe row counts against 0 until the catalogue
     * arrives.
     */
    private var catalogSize = 0
    /**
     * Set by the first published result, so later renders that carry the same result do not toast
     * or finish a second time.
     */
    private var finished = false

    fun viewModel(): MixSquarePublishViewModel = model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildContent())
        // A repository the ViewModel already holds is kept across recreation; otherwise a new one
        // is built, and if building it throws, runCatching leaves null, and saving a draft then
        // does nothing.
        model.draftRepository = model.draftRepository ?: runCatching { DraftStoreAdapter(this).draftRepository }.getOrNull()
        // Only on first creation: after recreation the ViewModel still holds the form, and the
        // fragment manager restores any open sheet, so start and the first story sheet are
        // skipped.
        if (savedInstanceState == null) {
            val draft = restoredDraft
            model.start(postId, draft)
            if (postId == null && draft == null) {
                // A fresh publish from discovery first offers the saved draft and then opens the
                // story sheet; a fresh one from mine only opens the sheet.
                if (source == SOURCE_DISCOVERY) model.offerSavedDraft()
                openStorySheet()
            }
        }
        lifecycleScope.launch { observeState() }
    }

    private fun buildContent(): View {
        // Sizes are converted from dp to pixels by hand and truncated; at density 2.75, 16dp
        // becomes 44px.
        val dp = resources.displayMetrics.density
        fun row(id: Int, onClick: () -> Unit) = TextView(this).apply {
            this.id = id
            textSize = 15f
            setTextColor(getColor(R.color.music_text_primary))
            setBackgroundResource(R.drawable.bg_mix_publish_option)
            setPadding((16 * dp).toInt(), 0, (16 * dp).toInt(), 0)
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { onClick() }
        }
        fun button(id: Int, text: Int, onClick: () -> Unit) = TextView(this).apply {
            this.id = id
            setText(text)
            gravity = Gravity.CENTER
            textSize = 15f
            setTextColor(getColor(R.color.mix_square_publish_button_text))
            setBackgroundResource(R.drawable.bg_mix_square_prompt_light_button)
            setOnClickListener { onClick() }
        }
        storyRow = row(R.id.publishStoryRow) { openStorySheet() }
        recipeRow = row(R.id.publishRecipeRow) { openRecipeSheet() }
        sceneRow = row(R.id.publishSceneRow) { openTagSheet() }
        statusText = TextView(this).apply { id = R.id.publishStatusText; setTextColor(getColor(R.color.rainly_yellow)); textSize = 13f }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (24 * dp).toInt(), (20 * dp).toInt(), (24 * dp).toInt())
            addView(TextView(context).apply { setText(R.string.mix_nav_publish); textSize = 20f; setTextColor(getColor(R.color.music_text_primary)) })
            listOf(storyRow, recipeRow, sceneRow).forEach {
                addView(it, LinearLayout.LayoutParams(-1, (64 * dp).toInt()).apply { topMargin = (12 * dp).toInt() })
            }
            addView(statusText, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (12 * dp).toInt() })
            addView(button(R.id.publishSaveDraftButton, R.string.mix_square_publish_save_draft) { saveDraft() },
                LinearLayout.LayoutParams(-1, (48 * dp).toInt()).apply { topMargin = (24 * dp).toInt() })
            addView(button(R.id.publishSubmitButton, R.string.mix_square_publish_submit) { askToPublish() },
                LinearLayout.LayoutParams(-1, (48 * dp).toInt()).apply { topMargin = (12 * dp).toInt() })
        }
        // The column sits in a ScrollView, so the buttons stay reachable on short screens.
        return ScrollView(this).apply { setBackgroundColor(getColor(R.color.mix_square_publish_background)); addView(column) }
    }

    /** The catalogue's sounds as loaded: the recipe row says how many there are to choose from. */
    fun showAudios(items: List<AudioItemBean>) {
        catalogSize = items.size
        // Re-renders with the current state, so the recipe row's count updates at once instead of
        // waiting for the next state.
        render(model.uiState.value)
    }

    fun render(state: MixSquarePublishUiState) {
        val form = state.form
        // A blank title shows the row's prompt instead.
        storyRow.text = form.title.ifBlank { getString(R.string.mix_square_publish_story_row) }
        recipeRow.text = getString(R.string.mix_square_publish_recipe_row, form.recipe.size, catalogSize)
        // Names come from the loaded official tags whose id is in the form, in the list's order,
        // followed by a non-blank custom tag. With tags 1 "Rain" and 2 "Night", ids [2] and custom
        // "Lake", the row reads "Night · Lake".
        val tagNames = state.tags.items.filter { it.tagId in form.officialTagIds }.map { it.name } + listOfNotNull(form.customTag.ifBlank { null })
        sceneRow.text = tagNames.joinToString(" · ").ifBlank { getString(R.string.mix_square_publish_add_scene) }
        // A message string wins over the resource id.
        statusText.text = if (state.showError) state.errorMessage ?: getString(state.errorMessageRes) else ""
        // render runs for every state, so the tag lookup keeps the offer from stacking dialogs,
        // and the saved-state check avoids showing a fragment after state saving.
        if (state.showDraftSheet && supportFragmentManager.findFragmentByTag(TAG_DRAFT) == null && !supportFragmentManager.isStateSaved) {
            MixSquarePublishDraftDialog().show(supportFragmentManager, TAG_DRAFT)
        }
        // The flag makes the first result toast, set RESULT_OK with the post id and finish, and
        // makes every later render return early.
        state.published?.let { result ->
            if (finished) return
            finished = true
            Toast.makeText(this, if (result.isEdit) R.string.mix_square_publish_updated else R.string.mix_square_publish_done, Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK, Intent().putExtra(EXTRA_POST_ID, result.postId))
            finish()
        }
    }

    fun openStorySheet() = showSheet(MixSquarePublishStorySheet(), MixSquarePublishStep.STORY)

    fun openRecipeSheet() = showSheet(MixSquarePublishRecipeSheet(), MixSquarePublishStep.RECIPE)

    fun openTagSheet() {
        showSheet(MixSquarePublishSceneSheet(), MixSquarePublishStep.SCENE)
    }

    private fun showSheet(sheet: DialogFragment, step: MixSquarePublishStep) {
        // Returns before moveToStep, so a tap that arrives after state saving changes neither the
        // step nor the fragments.
        if (supportFragmentManager.isStateSaved) return
        // The step is set first, so the state's loadState matches the sheet being opened.
        model.moveToStep(step)
        sheet.show(supportFragmentManager, step.name)
    }

    private fun saveDraft() {
        // With no repository, the button does nothing.
        val repository = model.draftRepository ?: return
        // Only a successful save closes the screen, with RESULT_OK and no post id; a failure shows
        // a toast and leaves the form open to retry.
        model.saveDraft(repository) { saved ->
            Toast.makeText(this, if (saved) R.string.mix_square_publish_draft_saved else R.string.mix_square_publish_draft_save_failed, Toast.LENGTH_SHORT).show()
            if (saved) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /** The confirm dialog, once the whole form passes; else the first thing wrong. */
    private fun askToPublish() {
        // Only the first error is shown, both as a toast and in statusText; render rewrites
        // statusText from state on its next call.
        val error = model.checkForm(model.uiState.value.form).errors.firstOrNull()
        if (error != null) {
            Toast.makeText(this, MixSquarePublishValidator.messageOf(error), Toast.LENGTH_SHORT).show()
            statusText.setText(MixSquarePublishValidator.messageOf(error))
            return
        }
        // The tag check keeps quick repeated taps from stacking two confirm dialogs.
        if (supportFragmentManager.findFragmentByTag(TAG_CONFIRM) == null) MixSquarePublishConfirmDialog().show(supportFragmentManager, TAG_CONFIRM)
    }

    companion object {
        /**
         * These keys and source values are the contract with the activities that start this
         * screen.
         */
        const val EXTRA_SOURCE = "mix_square.publish.source"
        const val EXTRA_POST_ID = "mix_square.publish.post_id"
        const val EXTRA_DRAFT = "mix_square.publish.draft"
        const val SOURCE_MINE = "MINE"
        const val SOURCE_DISCOVERY = "DISCOVERY"
        private const val TAG_DRAFT = "mix_square.publish.draft_dialog"
        private const val TAG_CONFIRM = "mix_square.publish.confirm_dialog"
    }
}
