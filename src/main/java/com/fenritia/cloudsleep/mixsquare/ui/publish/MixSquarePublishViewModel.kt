/*
 * Drives a multi-step screen for publishing or editing a mix square post. load (or start) fills
 * one shared MutableStateFlow of MixSquarePublishUiState from four concurrent coroutines: covers,
 * tags, the audio catalogue and the initial form. Each coroutine drops its result if the request
 * sequence has moved on since it began. The story, recipe and scene steps each edit a per-step
 * draft, which submit validates and folds into the committed form. Mix previews pause app playback
 * and later resume it only if playback is unchanged. Drafts are saved locally under a draft id,
 * and confirmPublish uploads any custom cover and sends the form.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishSubmission
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishSubmitCoordinator
import com.fenritia.cloudsleep.mixsquare.publish.UserAudioPublishException
import com.fenritia.cloudsleep.mixsquare.publish.uploadCover
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.network.error.ApiFailureException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.delay
import androidx.lifecycle.viewModelScope
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.mixsquare.data.MixSquarePostRepository
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftRepository
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftSaveRequest
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftStore
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import com.fenritia.cloudsleep.mixsquare.publish.MixSquareDiffCallback
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishAudioCatalog
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishAudioCatalogStore
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCatalogStore
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCover
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishForm
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishOrigin
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPayload
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPlaybackSnapshot
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewController
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewEngineHolder
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewMode
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewTracker
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStep
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStepValidity
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishValidator
import com.fenritia.cloudsleep.models.AudioKey
import com.fenritia.cloudsleep.playback.session.MixPlaybackCoordinator
import com.fenritia.cloudsleep.playback.session.PlaybackSession
import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder
import com.fenritia.cloudsleep.playback.session.PlaybackTransport
import com.fenritia.cloudsleep.utils.UserSession
import identity.GuestIdProvider as GuestIdentity
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * All state writes read the current _uiState value and copy it with no suspension in between, so
 * concurrent loaders on viewModelScope each keep the fields the others wrote.
 */
class MixSquarePublishViewModel : ViewModel() {
    private val postRepository = MixSquarePostRepository()
    private val remoteLoader = MixSquarePublishCatalogStore(postRepository)
    private val audioLoader = MixSquarePublishAudioCatalogStore()
    private val previewTracker = MixSquarePublishPreviewTracker(postRepository)

    // Incremented on every load; results of older loads are dropped.
    private val requestSeq = java.util.concurrent.atomic.AtomicLong(0L)
    /**
     * Makes load a no-op after its first call unless refresh is true.
     */
    private var loadStarted = false
    /**
     * Public and mutable, and also exposed as uiState, uploadState and mutableUiState, so screens
     * can write it directly.
     */
    val _uiState = MutableStateFlow(MixSquarePublishUiState())
    val uiStateFlow: StateFlow<MixSquarePublishUiState> = _uiState.asStateFlow()
    /**
     * Must be set before load for a post's local draft to be looked up. While it is null,
     * initialize treats the post as having no draft, and offerSavedDraft does nothing.
     */
    var draftRepository: MixSquareDraftRepository? = null
    /**
     * Filled by capturePlaybackOwnershipAndPause and cleared by restoreOwnedPlaybackIfUnchanged;
     * playbackCaptured keeps a second capture from overwriting the first.
     */
    private var capturedPlayback: MixSquarePublishPlaybackSnapshot? = null
    private var capturedSession: PlaybackSession? = null
    private var playbackCaptured = false
    /**
     * The controller pulls the current engine from the holder each time and calls back here to
     * pause app playback when a preview starts and to restore it when the preview ends.
     */
    private val previewController = MixSquarePublishPreviewController(
        viewModelScope,
        MixSquarePublishPreviewEngineHolder::current,
        ::capturePlaybackOwnershipAndPause,
        ::restoreOwnedPlaybackIfUnchanged
    )
    val previewState = previewController.state
    /**
     * The form as last loaded or saved. collectKnownIds adds its audios and tags to the known ids,
     * so items kept from a saved post still validate when the catalogue lacks them.
     */
    private var baselineForm: MixSquarePublishForm = MixSquarePublishForm()
    /**
     * Starts random so a brand-new post has its own id; it is replaced by a restored, continued or
     * saved draft's id.
     */
    private var draftId: String = UUID.randomUUID().toString()

    /**
     * Starts all four loads under one new token. A later load with refresh = true issues a newer
     * token, so older loads that finish afterwards write nothing.
     */
    fun load(
        postId: String?,
        sourceMixId: String?,
        restoredForm: MixSquarePublishForm?,
        restoredDraft: MixSquareLocalDraft? = null,
        collectionPrefill: MixSquarePublishForm? = null,
        restoredDraftId: String?,
        restoredBaseline: MixSquarePublishForm?,
        refresh: Boolean = false
    ) {
        if (loadStarted && !refresh) return
        loadStarted = true
        // Every load bumps the sequence; refreshAudios, loadAudioCategory and retry reuse the
        // current value, so their results also die once another load starts.
        val token = requestSeq.incrementAndGet()
        // Logged-in users get "user:<id>" (for example "user:42"). Anyone else, including a
        // logged-in session with a blank id, gets "guest:" plus the guest id.
        val cacheKey = UserSession.currentUserId().trim().let { uid ->
            if (UserSession.isLoggedIn() && uid.isNotBlank()) "user:$uid" else "guest:${GuestIdentity.guestId()}"
        }
        // All four load states go to LOADING together; each coroutine later sets only its own
        // state.
        _uiState.value = _uiState.value.copy(
            coverState = MixSquarePublishLoadState.LOADING,
            tagState = MixSquarePublishLoadState.LOADING,
            audioState = MixSquarePublishLoadState.LOADING,
            initState = MixSquarePublishLoadState.LOADING
        )
        viewModelScope.launch { loadCovers(cacheKey, refresh, token) }
        viewModelScope.launch { loadTags(cacheKey, refresh, token) }
        viewModelScope.launch { loadAudios(cacheKey, refresh, token) }
        viewModelScope.launch {
            initialize(
                restoredDraft = restoredDraft,
                postId = postId,
                token = token,
                restoredForm = restoredForm,
                collectionPrefill = collectionPrefill,
                restoredDraftId = restoredDraftId,
                refresh = refresh,
                restoredBaseline = restoredBaseline,
                sourceMixId = sourceMixId
            )
        }
    }

    /**
     * Builds the id sets the validator accepts. Audio keys come from the catalogue, the given
     * form's recipe and the baseline's recipe. Locked keys come only from catalogue audios the
     * membership check locks. Official tag ids are the loaded positive ids plus the form's and the
     * baseline's. For example, a recipe audio that is missing from a partly loaded catalogue still
     * counts as known.
     */
    fun collectKnownIds(form: MixSquarePublishForm): MixSquareDiffCallback {
        val knownAudios = _uiState.value.audioCatalog.allAudios()
        val references = _uiState.value.references
        val audioKeys = knownAudios.map { it.audioKey() }.toSet()
        val lockedAudioKeys = knownAudios
            .filter { MembershipManager.isLocked(it) }
            .map { it.audioKey() }
            .toSet()
        val officialTagIds = references.tags.map { it.tagId }.filter { it > 0 }.toSet()
        val reference = baselineForm
        return MixSquareDiffCallback(
            audioKeys +
                form.recipe.map { AudioKey(it.audioId, it.originType) } +
                reference.recipe.map { AudioKey(it.audioId, it.originType) },
            lockedAudioKeys,
            officialTagIds + form.officialTagIds + reference.officialTagIds
        )
    }

    /**
     * Returns the validator's full payload for the whole form, not a per-step verdict.
     */
    fun checkForm(form: MixSquarePublishForm): MixSquarePublishPayload {
        val known = collectKnownIds(form)
        return MixSquarePublishValidator.validate(
            form,
            known.knownAudioIds,
            known.lockedAudioIds,
            known.knownOfficialTagIds
        )
    }

    /**
     * Reloads only the audio catalogue under the current token, bypassing its cache (refresh =
     * true).
     */
    fun refreshAudios() {
        _uiState.value = _uiState.value.copy(audioState = MixSquarePublishLoadState.LOADING)
        val token = requestSeq.get()
        val cacheKey = UserSession.currentUserId().trim().let { uid ->
            if (UserSession.isLoggedIn() && uid.isNotBlank()) "user:$uid" else "guest:${GuestIdentity.guestId()}"
        }
        viewModelScope.launch { loadAudios(cacheKey, true, token) }
    }

    /**
     * Category ids of 0 or below are ignored. A category already READY is skipped unless force is
     * set.
     */
    fun loadAudioCategory(categoryId: Int, force: Boolean) {
        if (categoryId <= 0) return
        val state = _uiState.value
        if (!force && state.categoryStates[categoryId] == MixSquarePublishLoadState.READY) return
        _uiState.value = state.copy(
            categoryStates = state.categoryStates + (categoryId to MixSquarePublishLoadState.LOADING)
        )
        val token = requestSeq.get()
        val cacheKey = UserSession.currentUserId().trim().let { uid ->
            if (UserSession.isLoggedIn() && uid.isNotBlank()) "user:$uid" else "guest:${GuestIdentity.guestId()}"
        }
        viewModelScope.launch { loadAudioCategoryBody(cacheKey, categoryId, token) }
    }

    /**
     * Opening a step seeds only that step's draft from the committed form and nulls the other two,
     * so edits stay out of form until submit.
     */
    fun goToStep(step: MixSquarePublishStep) {
        val current = _uiState.value
        _uiState.value = current.copy(
            step = step,
            storyDraft = if (step == MixSquarePublishStep.STORY) current.form.copy() else null,
            recipeItems = if (step == MixSquarePublishStep.RECIPE) current.form.recipe.map { it.copy() } else null,
            sceneDraft = if (step == MixSquarePublishStep.SCENE) {
                MixSquarePublishSceneDraft(current.form.officialTagIds.toList(), current.form.customTag)
            } else {
                null
            }
        )
    }

    /**
     * Ignored unless the story step is open, so a late callback cannot recreate a closed draft.
     */
    fun updateStoryDraft(draft: MixSquarePublishForm) {
        if (_uiState.value.step != MixSquarePublishStep.STORY) return
        _uiState.value = _uiState.value.copy(storyDraft = draft)
    }

    /**
     * Writes straight into the committed form rather than recipeItems and clears stepDirty. The
     * form is normalized before and after the recipe swap, and the confirmed mix then starts
     * previewing.
     */
    fun updateRecipe(recipe: java.util.ArrayList<MixSquareRecipeItemDto>) {
        val initial = _uiState.value.form
        val updated = initial.normalized().copy(recipe = recipe.map { it.copy() }).normalized()
        _uiState.value = _uiState.value.copy(form = updated, stepDirty = false)
        previewController.play(MixSquarePublishPreviewMode.CONFIRMED_MIX, updated.recipe)
    }

    /**
     * Ignored unless the scene step is open; the tag list is copied into a new scene draft.
     */
    fun updateSceneTags(customTag: String, tagIds: List<Int>) {
        if (_uiState.value.step != MixSquarePublishStep.SCENE) return
        _uiState.value = _uiState.value.copy(
            sceneDraft = MixSquarePublishSceneDraft(tagIds.toList(), customTag)
        )
    }

    /**
     * A step is valid when none of the validator's errors map to it. For example, a single title
     * error gives storyValid false while recipeValid and sceneValid stay true.
     */
    fun validate(form: MixSquarePublishForm): MixSquarePublishStepValidity {
        val known = collectKnownIds(form)
        val result = MixSquarePublishValidator.validate(
            form,
            known.knownAudioIds,
            known.lockedAudioIds,
            known.knownOfficialTagIds
        )
        val errors = result.errors
        return MixSquarePublishStepValidity(
            errors.none { MixSquarePublishValidator.stepOf(it) == MixSquarePublishStep.STORY },
            errors.none { MixSquarePublishValidator.stepOf(it) == MixSquarePublishStep.RECIPE },
            errors.none { MixSquarePublishValidator.stepOf(it) == MixSquarePublishStep.SCENE },
            result.details
        )
    }

    /**
     * Commits the open step's draft. It returns false when no step is open, when that step's draft
     * is null, or when that step has errors; errors in other steps do not block it. On success the
     * form is normalized, the step and all drafts are cleared, and the preview stops.
     */
    fun submit(): Boolean {
        val state = _uiState.value
        val form = pendingStepForm(state) ?: return false
        val validity = validate(form)
        val stepValid = when (state.step) {
            MixSquarePublishStep.STORY -> validity.storyValid
            MixSquarePublishStep.RECIPE -> validity.recipeValid
            MixSquarePublishStep.SCENE -> validity.sceneValid
            null -> false
        }
        if (!stepValid) return false
        _uiState.value = state.copy(
            form = form.normalized(),
            step = null,
            storyDraft = null,
            recipeItems = null,
            sceneDraft = null,
            stepDirty = false
        )
        previewController.stop()
        return true
    }

    /**
     * Saves the form as it was when called, not when the coroutine runs. The owner key here is
     * plain "guest" for guests, without the guest id used in cache keys.
     */
    fun saveDraft(repository: MixSquareDraftStore, result: (Boolean) -> Unit) {
        val current = _uiState.value
        viewModelScope.launch {
            val saved = runCatching {
                val request = MixSquareDraftSaveRequest(current.form, draftId)
                val uid = UserSession.currentUserId().trim()
                val owner = if (UserSession.isLoggedIn() && uid.isNotBlank()) "user:$uid" else "guest"
                (repository as MixSquareDraftRepository).save(request, owner)
            }
            val state = _uiState.value
            // On success the saved draft's id and form become the new draftId and baseline. The
            // callback runs only after the state is written.
            _uiState.value = if (saved.exceptionOrNull() == null) {
                val draft = saved.getOrThrow()
                draftId = draft.draftId
                baselineForm = draft.form
                state.copy(savingDraft = false, draftSaveFailed = false, savedDraft = draft)
            } else {
                state.copy(savingDraft = false, draftSaveFailed = true)
            }
            result(saved.isSuccess)
        }
    }

    /**
     * Bumps the view model's sequence and every loader's request counter so in-flight results are
     * dropped, then stops the preview. Category counters are bumped under the audio loader's lock.
     */
    override fun onCleared() {
        requestSeq.incrementAndGet()
        remoteLoader.coverRequests.incrementAndGet()
        remoteLoader.tagRequests.incrementAndGet()
        audioLoader.requests.incrementAndGet()
        synchronized(audioLoader.lock) {
            audioLoader.categoryRequests.values.forEach { inFlight -> inFlight.incrementAndGet() }
        }
        previewTracker.pending.requests.incrementAndGet()
        previewController.stop()
        super.onCleared()
    }

    // The form as it would look if the open step's draft were applied.
    private fun pendingStepForm(state: MixSquarePublishUiState): MixSquarePublishForm? =
        when (state.step) {
            null -> null
            MixSquarePublishStep.STORY -> state.storyDraft
            MixSquarePublishStep.RECIPE -> state.recipeItems?.let { state.form.copy(recipe = it) }
            MixSquarePublishStep.SCENE -> state.sceneDraft?.let {
                state.form.copy(officialTagIds = it.tagIds, customTag = it.customTag)
            }
        }

    /**
     * Idempotent while a capture is held. It records the current session and whether anything was
     * playing (the transport reports PLAYING, or the coordinator's group is playing), and pauses
     * only in that case.
     */
    private suspend fun capturePlaybackOwnershipAndPause() {
        if (playbackCaptured) return
        val controller = MixPlaybackCoordinator.current ?: return
        // Set only once the app's playback coordinator exists. If it does not, nothing is captured
        // and a later call tries again.
        playbackCaptured = true
        val playback = PlaybackSessionHolder.snapshot()
        val session = playback.current
        capturedPlayback = MixSquarePublishPlaybackSnapshot(
            0L,
            session?.identity,
            playback.transport == PlaybackTransport.PLAYING ||
                controller.audioSourceInspector.service()?.isGroupPlaying(MixPlaybackCoordinator.GROUP) == true
        )
        capturedSession = session
        if (capturedPlayback?.wasPlaying == true) {
            controller.pause(true)
        }
    }

    /**
     * Resumes by clearing the source state and marking the captured session PLAYING, but only when
     * playback was running at capture, the same session is current, and the group is not already
     * playing again.
     */
    private suspend fun restoreOwnedPlaybackIfUnchanged() {
        val snapshot = capturedPlayback
        val session = capturedSession
        val playback = PlaybackSessionHolder.snapshot()
        val controller = MixPlaybackCoordinator.current
        if (snapshot != null && controller != null) {
            val currentSessionId = playback.current?.identity
            // Resume only if nothing else changed playback after the pause issued on capture.
            if (snapshot.wasPlaying && snapshot.sessionId == currentSessionId &&
                controller.audioSourceInspector.service()?.isGroupPlaying(MixPlaybackCoordinator.GROUP) == false
            ) {
                controller.audioSourceInspector.changeState(false)
                session?.let { PlaybackSessionHolder.sessionManager.update(PlaybackTransport.PLAYING, it) }
            }
        }
        // Cleared whether or not playback resumed, so the next preview captures afresh.
        playbackCaptured = false
        capturedPlayback = null
        capturedSession = null
    }

    /**
     * Chooses the starting form. A restored form wins, then a local draft, then the fetched post,
     * then the collection prefill, then an empty form. The post is fetched only when neither a
     * restored form nor a local draft exists.
     */
    private suspend fun initialize(
        restoredDraft: MixSquareLocalDraft?,
        postId: String?,
        token: Long,
        restoredForm: MixSquarePublishForm?,
        collectionPrefill: MixSquarePublishForm?,
        restoredDraftId: String?,
        refresh: Boolean,
        restoredBaseline: MixSquarePublishForm?,
        sourceMixId: String?
    ) {
        // A locally saved draft of the edited post wins over the remote copy.
        val draftResult: Result<MixSquareLocalDraft?> = when {
            restoredDraft != null -> Result.success(restoredDraft)
            // A null or blank post id means a new post, so there is no draft to look up.
            postId == null || postId.isBlank() -> Result.success(null)
            else -> runCatching {
                val repository = draftRepository
                if (repository == null) {
                    null
                } else {
                    // Drafts of an existing post are keyed "post:<postId>" under the same owner
                    // key that saveDraft uses.
                    val key = "post:$postId"
                    val uid = UserSession.currentUserId().trim()
                    val owner = if (UserSession.isLoggedIn() && uid.isNotBlank()) "user:$uid" else "guest"
                    repository.findByKey(key, owner)
                }
            }
        }
        // A failed lookup yields null here, so the remote post is still fetched; initState reports
        // the failure below.
        val localDraft = draftResult.getOrNull()
        val remotePostId = postId
            ?.takeIf { it.isNotBlank() }
            ?.takeIf { restoredForm == null && localDraft == null }
        val postResult: Result<MixSquarePostDto>? = remotePostId?.let { id ->
            runCatching { postRepository.api.fetchDetail(id) }
        }
        // Checked after both suspending lookups, so a newer load's result is not overwritten.
        if (token != requestSeq.get()) return
        // Cover mapping: with a default cover id it becomes Default, preferring the image's URL
        // over the post's. When both URLs are blank it becomes None. Otherwise it becomes
        // Existing. For example, no coverImage and coverImageUrl "a" gives Existing("a", "").
        val postForm = postResult?.getOrNull()?.let { post ->
            val coverImage = post.coverImage
            val defaultCoverId = coverImage?.defaultCoverId
            val cover = if (coverImage != null && defaultCoverId != null) {
                MixSquarePublishCover.Default(
                    defaultCoverId,
                    coverImage.url.ifBlank { post.coverImageUrl },
                    coverImage.mimeType ?: ""
                )
            } else if (coverImage?.url.isNullOrBlank() && post.coverImageUrl.isBlank()) {
                MixSquarePublishCover.None
            } else {
                MixSquarePublishCover.Existing(
                    (coverImage?.url ?: "").ifBlank { post.coverImageUrl },
                    coverImage?.mimeType ?: ""
                )
            }
            // Official tags are matched case-insensitively by type. Only the first CUSTOM tag's
            // name is kept, or an empty string when there is none.
            MixSquarePublishForm(
                MixSquarePublishOrigin.Edit(post.postId, sourceMixId),
                cover,
                post.title,
                post.description,
                post.recipe.map { it.copy() },
                post.tags
                    .filter { it.tagType.equals("OFFICIAL", ignoreCase = true) }
                    .map { it.tagId },
                post.tags.firstOrNull { it.tagType.equals("CUSTOM", ignoreCase = true) }?.name ?: ""
            ).normalized()
        }
        val restored = restoredForm ?: localDraft?.form
        val form = restored ?: postForm ?: collectionPrefill ?: MixSquarePublishForm()
        // A non-blank restored draft id wins, then the local draft's id, else the current random
        // id is kept.
        draftId = if (restoredDraftId != null && restoredDraftId.isNotBlank()) {
            restoredDraftId
        } else {
            localDraft?.draftId ?: draftId
        }
        // On refresh the baseline stays as first loaded, so the change comparison is not reset.
        if (!refresh) {
            baselineForm = (restoredBaseline ?: form).normalized()
        }
        // FAILED if the draft lookup threw or the post fetch threw. Having no repository or no
        // post id still counts as READY.
        _uiState.value = _uiState.value.copy(
            form = form,
            initState = if (draftResult.isSuccess && (postResult == null || postResult.isSuccess)) {
                MixSquarePublishLoadState.READY
            } else {
                MixSquarePublishLoadState.FAILED
            }
        )
    }

    /**
     * On failure the previously loaded covers stay and only the state turns FAILED.
     */
    private suspend fun loadCovers(cacheKey: String, refresh: Boolean, token: Long) {
        val result = remoteLoader.loadCovers(cacheKey, refresh)
        if (token != requestSeq.get()) return
        val state = _uiState.value
        _uiState.value = state.copy(
            references = state.references.copy(covers = result.getOrNull() ?: state.references.covers),
            coverState = if (result.isSuccess) {
                MixSquarePublishLoadState.READY
            } else {
                MixSquarePublishLoadState.FAILED
            }
        )
    }

    /**
     * Same as loadCovers, for tags.
     */
    private suspend fun loadTags(cacheKey: String, refresh: Boolean, token: Long) {
        val result = remoteLoader.loadTags(cacheKey, refresh)
        if (token != requestSeq.get()) return
        val state = _uiState.value
        _uiState.value = state.copy(
            references = state.references.copy(tags = result.getOrNull() ?: state.references.tags),
            tagState = if (result.isSuccess) {
                MixSquarePublishLoadState.READY
            } else {
                MixSquarePublishLoadState.FAILED
            }
        )
    }

    /**
     * READY only when the load succeeded and reported itself complete. Category states are rebuilt
     * from the result: listed failures are FAILED, categories with audios are READY, and empty
     * ones are IDLE so loadAudioCategory will fetch them. With no value at all, the previous
     * catalogue and category states are kept.
     */
    private suspend fun loadAudios(cacheKey: String, refresh: Boolean, token: Long) {
        val result = audioLoader.loadAudios(cacheKey, refresh)
        if (token != requestSeq.get()) return
        val value = result.getOrNull()
        val state = _uiState.value
        _uiState.value = state.copy(
            audioCatalog = value?.catalog ?: state.audioCatalog,
            audioState = if (result.isSuccess && value != null && !value.incomplete) {
                MixSquarePublishLoadState.READY
            } else {
                MixSquarePublishLoadState.FAILED
            },
            categoryStates = value?.let { loaded ->
                loaded.catalog.categories.associate { summary ->
                    summary.category.categoryId to when {
                        summary.category.categoryId in loaded.failedCategoryIds ->
                            MixSquarePublishLoadState.FAILED
                        summary.audios.isNotEmpty() ->
                            MixSquarePublishLoadState.READY
                        else ->
                            MixSquarePublishLoadState.IDLE
                    }
                }
            } ?: state.categoryStates
        )
    }

    /**
     * Replaces only the matching category in the catalogue; an id not already listed adds nothing.
     */
    private suspend fun loadAudioCategoryBody(cacheKey: String, categoryId: Int, token: Long) {
        val result = audioLoader.loadCategory(cacheKey, categoryId)
        if (token != requestSeq.get()) return
        val value = result.getOrNull()
        val state = _uiState.value
        val ready = result.isSuccess && value != null && !value.incomplete
        val loadingAudios = if (value != null) {
            MixSquarePublishAudioCatalog(
                state.audioCatalog.categories.map { entry ->
                    if (entry.category.categoryId == categoryId) value.category else entry
                },
                state.audioCatalog.metadata
            )
        } else {
            state.audioCatalog
        }
        // The overall audio state is then recomputed from all category states: any FAILED gives
        // FAILED, otherwise READY.
        val categoryStates = state.categoryStates + (
            categoryId to if (ready) {
                MixSquarePublishLoadState.READY
            } else {
                MixSquarePublishLoadState.FAILED
            }
        )
        _uiState.value = state.copy(
            audioCatalog = loadingAudios,
            categoryStates = categoryStates,
            audioState = if (categoryStates.values.any {
                    it == MixSquarePublishLoadState.FAILED
                }
            ) {
                MixSquarePublishLoadState.FAILED
            } else {
                MixSquarePublishLoadState.READY
            }
        )
    }


    // The sheets', dialogs' and screen's side of the view model (mix square publish).
    val uiState: StateFlow<MixSquarePublishUiState> get() = uiStateFlow
    val mutableUiState: MutableStateFlow<MixSquarePublishUiState> get() = _uiState
    val mixPreviewManager: MixSquarePublishPreviewController get() = previewController
    val publishDraft = PublishDraft()
    /** The catalogue's sounds and the state the screen renders (ObserveState collects them). */
    val audioItems: StateFlow<List<AudioItemBean>> =
        _uiState.map { it.audioCatalog.allAudios() }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val uploadState: StateFlow<MixSquarePublishUiState> get() = uiStateFlow
    private val submission = MixSquarePublishSubmission(postRepository)
    /**
     * The coordinator gets two functions, one sending the form with an asset id and one uploading
     * cover bytes, and decides their order itself.
     */
    private val submitCoordinator = MixSquarePublishSubmitCoordinator(
        { form, assetId -> submission.submit(form, assetId) },
        { cover, bytes -> submission.uploadCover(cover, bytes) }
    )
    /**
     * Set by start; until then retryInitialLoad does nothing.
     */
    private var reload: (() -> Unit)? = null
    /**
     * The draft sheet's countdown; cancelled whenever the sheet closes or a new offer begins.
     */
    private var countdownJob: Job? = null

    /** The open sheet's pending edits; cleared when its sheet closes. */
    inner class PublishDraft {
        /**
         * Clears all three step drafts without touching the committed form.
         */
        fun clear() {
            _uiState.value = _uiState.value.copy(storyDraft = null, recipeItems = null, sceneDraft = null)
        }
    }

    /** Loads once, remembering how, so that [retryInitialLoad] can load the same again. */
    fun start(postId: String?, restoredDraft: MixSquareLocalDraft?) {
        // The retry repeats the same arguments with refresh = true, which skips the loadStarted
        // guard and keeps the baseline.
        reload = { load(postId, null, null, restoredDraft, null, restoredDraft?.draftId, null, refresh = true) }
        load(postId, null, null, restoredDraft, null, restoredDraft?.draftId, null)
    }

    fun retryInitialLoad() {
        reload?.invoke()
    }

    /**
     * Unlike pendingStepForm, the story step yields the committed form rather than its draft.
     */
    fun formForCurrentStep(state: MixSquarePublishUiState): MixSquarePublishForm? =
        if (state.step == MixSquarePublishStep.STORY) state.form else pendingStepForm(state)

    fun moveToStep(step: MixSquarePublishStep) = goToStep(step)

    fun selectStep(step: MixSquarePublishStep) = goToStep(step)

    /**
     * Marks the open step dirty; updateRecipe and submit are what clear the flag.
     */
    fun updateForm(form: MixSquarePublishForm) {
        _uiState.value = _uiState.value.copy(form = form, stepDirty = true)
    }

    fun selectCover(cover: MixSquarePublishCover) = updateForm(_uiState.value.form.copy(cover = cover))

    /** An image the user picked as the cover: kept by its address, read when the post is sent. */
    fun selectLocalCover(uri: Uri) {
        val resolver = AppContextHolder.context?.contentResolver ?: return
        val mimeType = resolver.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        val size = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { if (it.moveToFirst()) it.getLong(0) else 0L }
        }.getOrNull() ?: 0L
        selectCover(MixSquarePublishCover.Custom(uri.toString(), mimeType, size))
    }

    fun updateSceneTitle(title: String) {
        val state = _uiState.value
        _uiState.value = state.copy(form = state.form.copy(customTag = title), stepDirty = true)
    }

    /**
     * Adds the id when absent and removes it when present, writing straight into the committed
     * form.
     */
    fun toggleSceneTag(tagId: Int) {
        val state = _uiState.value
        val ids = state.form.officialTagIds
        val next = if (tagId in ids) ids - tagId else ids + tagId
        _uiState.value = state.copy(form = state.form.copy(officialTagIds = next), stepDirty = true)
    }

    /** Loads the tags again after a failure. */
    fun retry() {
        _uiState.value = _uiState.value.copy(tagState = MixSquarePublishLoadState.LOADING)
        val token = requestSeq.get()
        viewModelScope.launch { loadTags(cacheKey(), true, token) }
    }

    fun loadCatalog() = refreshAudios()

    /** A category's sounds (0: every category), loaded unless they are. */
    fun loadMore(categoryId: Int) {
        // A positive id loads that category if it is not ready. Any other id reloads the whole
        // catalogue, but only after it failed.
        if (categoryId > 0) loadAudioCategory(categoryId, false)
        else if (_uiState.value.audioState == MixSquarePublishLoadState.FAILED) refreshAudios()
    }

    fun toggleMixPreview() {
        // Plays the open recipe step's items, or nothing when no recipe draft exists.
        previewController.toggle(MixSquarePublishPreviewMode.SHEET_MIX, _uiState.value.recipeItems.orEmpty())
    }

    fun toggleSinglePreview(bean: AudioItemBean) {
        // A single sound is previewed as a one-item recipe at volume 0.5.
        val item = MixSquareRecipeItemDto(
            audioId = bean.audioId.toString(),
            audioName = bean.name,
            volume = 0.5f,
            iconSrc = bean.iconSrc,
            iconUrl = bean.iconUrl,
            originType = bean.originType,
        )
        previewController.toggle(MixSquarePublishPreviewMode.SHEET_SINGLE, listOf(item), item.audioId, bean.originType)
    }

    fun stopPreview() = previewController.stop()

    /** Sends the form (its cover uploaded first when it is the user's own image). */
    fun confirmPublish() {
        val state = _uiState.value
        if (state.isSubmitting) return
        val form = state.form
        _uiState.value = state.copy(isSubmitting = true, showError = false, errorMessageRes = 0, errorMessage = null)
        viewModelScope.launch {
            val resolver = AppContextHolder.context?.contentResolver
            val bytes = resolver?.let { readCoverBytes(form.cover as? MixSquarePublishCover.Custom, it) }
            val result = submitCoordinator.submit(form, bytes)
            val current = _uiState.value
            // The error text prefers the API's own user message, then the user-audio-not-ready
            // text for that exception. It is null otherwise, leaving errorMessageRes as the
            // fallback.
            _uiState.value = result.fold(
                onSuccess = { current.copy(isSubmitting = false, published = it) },
                onFailure = { error ->
                    current.copy(
                        isSubmitting = false,
                        showError = true,
                        errorMessageRes = R.string.mix_square_publish_failed,
                        errorMessage = (error as? ApiFailureException)?.apiError?.userMessageFor(R.string.mix_square_publish_failed)
                            ?: (error as? UserAudioPublishException)?.let { AppContextHolder.context?.getString(R.string.mix_square_publish_user_audio_not_ready) }
                    )
                }
            )
            // After publishing, the local draft under the current draftId is deleted, and any
            // failure of that delete is ignored.
            result.onSuccess {
                previewController.stop()
                runCatching { draftRepository?.deleteDraft(draftId, ownerKey()) }
            }
        }
    }

    /** Opening from the mix square: the newest saved draft is offered (continue, delete or discard) for a few seconds. */
    fun offerSavedDraft() {
        val repository = draftRepository ?: return
        viewModelScope.launch {
            val draft = runCatching { repository.listDrafts(ownerKey()).firstOrNull() }.getOrNull() ?: return@launch
            _uiState.value = _uiState.value.copy(pendingDraft = draft, showDraftSheet = true, countMillis = DRAFT_SHEET_MS)
            countdownJob?.cancel()
            countdownJob = viewModelScope.launch {
                // Ticks once a second from DRAFT_SHEET_MS: 5000 drops to 0 after five ticks. The
                // loop stops early if the sheet closes, and the sheet is then hidden.
                while (_uiState.value.showDraftSheet && _uiState.value.countMillis > 0L) {
                    // Counted in real seconds, off the main thread's clock.
                    withContext(Dispatchers.Default) { delay(1000L) }
                    val state = _uiState.value
                    _uiState.value = state.copy(countMillis = (state.countMillis - 1000L).coerceAtLeast(0L))
                }
                _uiState.value = _uiState.value.copy(showDraftSheet = false)
            }
        }
    }

    /** Goes on with [draft], or with the draft offered. */
    fun continuePublish(draft: MixSquareLocalDraft?) {
        val chosen = draft ?: _uiState.value.pendingDraft ?: return
        closeDraftSheet()
        draftId = chosen.draftId
        baselineForm = chosen.form.normalized()
        _uiState.value = _uiState.value.copy(form = chosen.form, savedDraft = chosen)
    }

    /** Deletes the draft offered and starts a new post. */
    fun deleteDraft() {
        val draft = _uiState.value.pendingDraft ?: return
        _uiState.value = _uiState.value.copy(countCircular = true)
        viewModelScope.launch {
            runCatching { draftRepository?.deleteDraft(draft.draftId, ownerKey()) }
            _uiState.value = _uiState.value.copy(countCircular = false)
            discardDraftAndContinue()
        }
    }

    /** Leaves the draft offered where it is and starts a new post. */
    fun discardDraftAndContinue() {
        closeDraftSheet()
        draftId = UUID.randomUUID().toString()
        _uiState.value = _uiState.value.copy(form = MixSquarePublishForm())
    }

    private fun closeDraftSheet() {
        countdownJob?.cancel()
        _uiState.value = _uiState.value.copy(showDraftSheet = false, pendingDraft = null, countMillis = 0L)
    }

    /**
     * Draft owner key; guests share "guest", unlike cacheKey, which adds the guest id.
     */
    private fun ownerKey(): String {
        val uid = UserSession.currentUserId().trim()
        return if (UserSession.isLoggedIn() && uid.isNotBlank()) "user:$uid" else "guest"
    }

    private fun cacheKey(): String = UserSession.currentUserId().trim().let { uid ->
        if (UserSession.isLoggedIn() && uid.isNotBlank()) "user:$uid" else "guest:${GuestIdentity.guestId()}"
    }

    private companion object {
        /**
         * How long the saved-draft sheet counts down before it hides itself.
         */
        const val DRAFT_SHEET_MS = 5_000L
    }
}
