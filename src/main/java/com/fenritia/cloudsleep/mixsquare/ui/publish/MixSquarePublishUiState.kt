/*
 * Holds the whole publish screen as one immutable value: the form, each sheet's pending edit, a
 * load state per data source, the draft flags and the submission result. Several getters only
 * alias stored fields; tags and coverList both return references, and catalog returns
 * audioCatalog. sceneState and loadState are worked out again on every read, from the form and
 * from the open step.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import androidx.annotation.StringRes
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareDefaultCoverDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareTagDto
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishAudioCatalog
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishForm
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishResult
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStep

/**
 * One value per data source; the state keeps a separate one for covers, tags, audio, init and each
 * category.
 */
enum class MixSquarePublishLoadState { IDLE, LOADING, READY, FAILED }

/** The scene sheet's pending choice: official tags and a custom one. */
data class MixSquarePublishSceneDraft(val tagIds: List<Int>, val customTag: String) {
    /**
     * Both getters only alias the constructor fields.
     */
    val title: String get() = customTag
    val items: List<Int> get() = tagIds
}

/** The server's default covers and official tags, as the sheets list them. */
data class MixSquarePublishReferences(
    val covers: List<MixSquareDefaultCoverDto> = emptyList(),
    val tags: List<MixSquareTagDto> = emptyList(),
) {
    /**
     * Aliases, so sheets can read covers and tags under either name.
     */
    val defaultCovers: List<MixSquareDefaultCoverDto> get() = covers
    val items: List<MixSquareTagDto> get() = tags
}

/** The publish screen: the form, what each sheet loads and edits, the draft and the submission. */
data class MixSquarePublishUiState(
    val form: MixSquarePublishForm = MixSquarePublishForm(),
    val step: MixSquarePublishStep? = null,
    val storyDraft: MixSquarePublishForm? = null,
    val recipeItems: List<MixSquareRecipeItemDto>? = null,
    val sceneDraft: MixSquarePublishSceneDraft? = null,
    val stepDirty: Boolean = false,
    val stepSelection: String? = null,
    val stepInput: String? = null,
    val stepError: String? = null,
    val coverState: MixSquarePublishLoadState = MixSquarePublishLoadState.IDLE,
    val tagState: MixSquarePublishLoadState = MixSquarePublishLoadState.IDLE,
    val audioState: MixSquarePublishLoadState = MixSquarePublishLoadState.IDLE,
    val initState: MixSquarePublishLoadState = MixSquarePublishLoadState.IDLE,
    val audioCatalog: MixSquarePublishAudioCatalog = MixSquarePublishAudioCatalog(),
    val categoryStates: Map<Int, MixSquarePublishLoadState> = emptyMap(),
    val references: MixSquarePublishReferences = MixSquarePublishReferences(),
    val savingDraft: Boolean = false,
    val draftSaveFailed: Boolean = false,
    val savedDraft: MixSquareLocalDraft? = null,
    val pendingDraft: MixSquareLocalDraft? = null,
    val showDraftSheet: Boolean = false,
    val countMillis: Long = 0L,
    val countCircular: Boolean = false,
    val isSubmitting: Boolean = false,
    val showError: Boolean = false,
    @StringRes val errorMessageRes: Int = 0,
    val errorMessage: String? = null,
    val published: MixSquarePublishResult? = null,
) {
    // Builds a new empty form on each read; it is not the form being edited.
    val defaultForm: MixSquarePublishForm get() = MixSquarePublishForm()
    val catalog: MixSquarePublishAudioCatalog get() = audioCatalog
    val coverList: MixSquarePublishReferences get() = references
    // Another name for references, so render's state.tags.items is references.tags.
    val tags: MixSquarePublishReferences get() = references

    /** The scene sheet's tags and custom one, as the form holds them. */
    val sceneState: MixSquarePublishSceneDraft get() = MixSquarePublishSceneDraft(form.officialTagIds, form.customTag)

    /** What the open sheet loads: the covers, the catalogue or the tags. */
    val loadState: MixSquarePublishLoadState
        get() = when (step) {
            // No open step counts as the story step, so the cover load state is reported before
            // any sheet opens; after moveToStep(RECIPE), the audio state is reported instead.
            MixSquarePublishStep.STORY, null -> coverState
            MixSquarePublishStep.RECIPE -> audioState
            MixSquarePublishStep.SCENE -> tagState
        }
}
