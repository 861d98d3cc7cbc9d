/*
 * Runs the recipe step of the publish flow as a bottom sheet: the user picks up to four audios
 * from a grid split into category tabs, previews one audio or the whole mix, and confirms to go on
 * to the tag sheet. A selection writes straight into the shared view model's mutable UI state and
 * hands the same list to the mix preview manager. Two collectors, one for the UI state and one for
 * the preview state, run while the view is started and redraw the tabs, grid, counter and preview
 * button. The selected category lives only in this fragment and survives recreation through the
 * saved-state bundle. renderPreview keeps the latest preview state so that renderState can mark
 * the row being previewed.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.SheetMixSquarePublishRecipeBinding
import com.fenritia.cloudsleep.main.like.RefreshHandler
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewMode
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewPhase
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStep
import com.fenritia.cloudsleep.mixsquare.publish.PreviewState
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioKey
import com.fenritia.cloudsleep.models.AudioOrigin
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Declares itself the RECIPE step, with back navigation allowed.
 */
class MixSquarePublishRecipeSheet : MixSquarePublishBottomSheetFragment() {

    override val step: MixSquarePublishStep = MixSquarePublishStep.RECIPE
    override val canGoBack: Boolean = true

    private var _binding: SheetMixSquarePublishRecipeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window makes
     * requireNotNull throw IllegalArgumentException.
     */
    private val binding get() = requireNotNull(_binding)

    private lateinit var audioAdapter: MixSquarePublishAudioAdapter

    // 0 stands for "all categories".
    private var selectedCategory: Int = 0
    /**
     * Latest value from the view model's preview flow, read by renderState to decorate the row
     * under single preview; until the first emission it is a default PreviewState.
     */
    private var previewState = PreviewState()
    /**
     * Phase of the previous preview emission, null before the first one; it lets the failure toast
     * fire once per switch into FAILED.
     */
    private var previewPhase: MixSquarePublishPreviewPhase? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetMixSquarePublishRecipeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The adapter is a field that outlives the view, so it is detached from the grid before
        // the binding is dropped.
        binding.audioGrid.adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the category is saved; the chosen recipe is held by the view model.
        outState.putInt(STATE_CATEGORY, selectedCategory)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Move the view model to this sheet's step if it is on another one.
        if (viewModel.uiStateFlow.value.step != step) {
            viewModel.goToStep(step)
        }

        // A missing key falls back to 0, the all-categories tab; renderState also resets to 0 any
        // id that no longer matches a tab.
        selectedCategory = savedInstanceState?.getInt(STATE_CATEGORY, 0) ?: 0
        binding.header.subtitleText.setText(R.string.mix_square_publish_recipe_progress)
        binding.header.titleText.setText(R.string.mix_square_publish_recipe_title)
        binding.header.closeButton.setOnClickListener { dismissPublishFlow() }
        binding.previewView.setOnClickListener { viewModel.toggleMixPreview() }
        binding.previewView.isPlaying = false
        setupAudioGrid()

        // Both collectors are cancelled when the view falls below STARTED and relaunched on
        // return, so rendering only happens while the binding exists.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.uiStateFlow.collect { state -> renderState(state) } }
                launch { viewModel.previewState.collect { renderPreview(it) } }
            }
        }
    }

    private fun setupAudioGrid() {
        audioAdapter = MixSquarePublishAudioAdapter(
            onAudioClick = { toggleAudio(it) },
            onPreviewClick = viewModel::toggleSinglePreview,
        )
        binding.audioGrid.apply {
            // Three columns; the item animator is removed so the frequent per-row preview updates
            // redraw in place without change animations.
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = audioAdapter
            setHasFixedSize(true)
            itemAnimator = null
        }
        // Only load-more is active, and pull-to-refresh is off; each load-more asks for the
        // category selected at that moment, and renderState ends the footer spinner once the load
        // state leaves LOADING.
        binding.refreshLayout.setEnableLoadMore(true)
        binding.refreshLayout.setRefreshHeader(RefreshHandler(requireContext()))
        binding.refreshLayout.setNestedScrollingEnabled(false)
        binding.refreshLayout.setEnableRefresh(false)
        binding.refreshLayout.setOnLoadMoreListener(OnLoadMoreListener {
            viewModel.loadMore(selectedCategory)
        })
        binding.actionButton.setOnClickListener {
            // The choice becomes the post's recipe, unless the step's rules refuse it.
            if (!viewModel.submit()) {
                showPublishError()
                return@setOnClickListener
            }
            // Reached only when submit succeeds; dismissing while allowing state loss still works
            // after state has been saved, and if navigationHost() returns null no tag sheet opens.
            dismissAllowingStateLoss()
            navigationHost()?.openTagSheet()
        }
    }

    private fun toggleAudio(bean: AudioItemBean) {
        // Locked audios stop here with a toast, before the recipe is read or changed.
        if (MembershipManager.isLockedForCurrentMember(bean)) {
            Toast.makeText(requireContext(), R.string.mix_square_publish_locked_audio, Toast.LENGTH_SHORT).show()
            return
        }
        val current = viewModel.uiStateFlow.value.recipeItems.orEmpty()
        val key = bean.audioKey()
        // Items match on audio id together with origin, so the same id from two origins counts as
        // two audios.
        val existing = current.firstOrNull { item ->
            AudioKey(item.audioId, item.originType) == key
        }
        val next = if (existing != null) {
            current.filterNot { AudioKey(it.audioId, it.originType) == key }
        } else {
            // The cap is checked only when adding: with four chosen, tapping a fifth shows the max
            // toast and changes nothing, while tapping one of the four removes it and leaves
            // three.
            if (current.size >= 4) {
                Toast.makeText(requireContext(), R.string.mix_square_publish_recipe_max, Toast.LENGTH_SHORT).show()
                return
            }
            // New entries start at volume 0.5 in "continuous" mode.
            current + MixSquareRecipeItemDto(
                audioId = bean.audioId.toString(),
                audioName = bean.name,
                volume = 0.5f,
                frequencyMode = "continuous",
                iconSrc = bean.iconSrc,
                iconUrl = bean.iconUrl,
                bgIconColor = bean.bgIconColor,
                accessType = bean.accessType,
                originType = bean.originType,
                assetVersion = if (bean.originType == AudioOrigin.USER) {
                    // For user audios a positive resourceVersion wins, then a positive
                    // assetVersion, otherwise null; for example resourceVersion 0 and assetVersion
                    // 3 give 3. Other origins pass assetVersion through unchanged, zero or null
                    // included.
                    bean.resourceVersion?.takeIf { it > 0 }?.toLong() ?: bean.assetVersion?.takeIf { it > 0 }
                } else {
                    bean.assetVersion
                },
            )
        }
        val model = viewModel
        val uiState = model.mutableUiState
        // The recipe can only change while the flow is on the recipe step.
        if (uiState.value.step != MixSquarePublishStep.RECIPE) {
            // This returns after the earlier checks, so a refused change leaves state and preview
            // untouched.
            return
        }
        // Each item is copied once, and that same copied list goes to the UI state and to the mix
        // preview manager, so both hold the same contents.
        val items = next.map { it.copy() }
        uiState.value = uiState.value.copy(recipeItems = items)
        model.mixPreviewManager.setRecipe(MixSquarePublishPreviewMode.SHEET_MIX, items)
    }

    private fun renderState(state: MixSquarePublishUiState) {
        val recipe = state.recipeItems.orEmpty()
        binding.countText.text = getString(R.string.mix_square_publish_recipe_count, recipe.size)
        binding.previewView.isVisible = recipe.isNotEmpty()

        // Valid ids are every tab's category id plus 0; a selection whose tab has disappeared
        // drops back to 0.
        val tabIds = state.catalog.tabs
            .map { it.tab.categoryId }
            .toMutableSet()
            .apply { add(0) }
        if (selectedCategory !in tabIds) {
            selectedCategory = 0
        }

        val activeCategory = selectedCategory
        // A specific category uses its own load state when one is recorded, otherwise the global
        // one.
        val loadState = if (activeCategory != 0) {
            state.categoryStates[activeCategory] ?: state.loadState
        } else {
            state.loadState
        }

        // While LOADING the footer keeps spinning; any other state ends it, and only READY counts
        // as success.
        if (loadState != MixSquarePublishLoadState.LOADING) {
            binding.refreshLayout.finishLoadMore(loadState == MixSquarePublishLoadState.READY)
        }

        // Category 0 shows the whole catalog; any other id shows its tab's audios, or nothing if
        // the tab is missing.
        val visibleAudios = if (activeCategory == 0) {
            state.catalog.allAudios()
        } else {
            state.catalog.tabs.firstOrNull { it.tab.categoryId == activeCategory }?.audios.orEmpty()
                .map { it.copy() }
        }
        val showSystemPlaceholder = visibleAudios.isEmpty()
        // The placeholder shows while loading, after a failure, or for an empty list, and the text
        // follows that priority: loading, then failed, then empty.
        binding.emptyStateText.isVisible = loadState == MixSquarePublishLoadState.LOADING ||
                loadState == MixSquarePublishLoadState.FAILED ||
                showSystemPlaceholder
        binding.emptyStateText.text = when {
            loadState == MixSquarePublishLoadState.LOADING -> getString(R.string.mix_square_publish_catalog_loading)
            loadState == MixSquarePublishLoadState.FAILED -> getString(R.string.mix_square_publish_catalog_load_failed)
            showSystemPlaceholder -> getString(R.string.mix_square_publish_caffe_opening)
            else -> ""
        }
        // The listener is replaced on every render and keeps that render's load state, so a tap
        // retries the catalog only while it reads FAILED.
        binding.emptyStateText.setOnClickListener {
            if (loadState == MixSquarePublishLoadState.FAILED) viewModel.loadCatalog()
        }

        val selectedTab = state.catalog.selectedTab
        // The all-categories tab is labelled with the catalog's selected tab name when that name
        // is not blank, otherwise with the generic string.
        val allLabel = selectedTab?.tab?.tabName?.takeIf { it.isNotBlank() }
            ?: getString(R.string.all)

        val tabItems = buildList {
            add(0 to allLabel)
            state.catalog.tabs.forEach { item ->
                add(item.tab.categoryId to item.tab.tabName)
            }
        }
        // Tabs are rebuilt from scratch on every render, each 38dp high with a 7dp end margin.
        binding.tabContainer.removeAllViews()
        tabItems.forEach { (categoryId, label) ->
            binding.tabContainer.addView(
                createTab(label, categoryId),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 38.dpToPx()).apply {
                    marginEnd = 7.dpToPx()
                },
            )
        }

        // A row counts as selected when its key is in the recipe; a row shows preview progress
        // only under single preview with a matching id and origin, and every other row gets IDLE
        // and zero times.
        val selectedKeys = recipe.map { AudioKey(it.audioId, it.originType) }.toSet()
        audioAdapter.submit(
            visibleAudios.map { bean ->
                val activePreview = previewState.mode == MixSquarePublishPreviewMode.SHEET_SINGLE &&
                        previewState.audioId == bean.audioId.toString() &&
                        previewState.originType == bean.originType
                AudioRowItem(
                    bean = bean,
                    isSelected = selectedKeys.contains(bean.audioKey()),
                    isLocked = MembershipManager.isLockedForCurrentMember(bean),
                    previewPhase = if (activePreview) previewState.phase else MixSquarePublishPreviewPhase.IDLE,
                    previewPosition = if (activePreview) previewState.position else 0L,
                    previewDuration = if (activePreview) previewState.duration else 0L,
                )
            },
        )
    }

    private fun renderPreview(state: PreviewState) {
        // Stored first so a renderState triggered later sees this preview state.
        previewState = state
        binding.previewView.setText(R.string.mix_square_publish_recipe_preview)
        val mixPreview = state.takeIf { it.mode == MixSquarePublishPreviewMode.SHEET_MIX }
        val mixPhase = mixPreview?.phase
        // Remaining time rounds up to whole seconds: duration 10000 and position 8200 leave 1800
        // ms, shown as 2; a position past the duration clamps to 0.
        val remainingMillis = (state.duration - state.position).coerceAtLeast(0L)
        val remainingSeconds = (remainingMillis + 999L) / 1000L
        // Only mix-preview phases change the description; single previews and idle both use the
        // plain label.
        binding.previewView.contentDescription = when (mixPhase) {
            MixSquarePublishPreviewPhase.PREPARING -> getString(
                R.string.mix_square_publish_preview_preparing,
            )
            MixSquarePublishPreviewPhase.PLAYING -> getString(
                R.string.mix_square_publish_recipe_preview_playing,
                remainingSeconds,
            )
            MixSquarePublishPreviewPhase.PAUSED -> getString(
                R.string.mix_square_publish_recipe_preview_progress,
                remainingSeconds,
            )
            else -> getString(R.string.mix_square_publish_recipe_preview)
        }
        binding.previewView.isPreparing = mixPhase == MixSquarePublishPreviewPhase.PREPARING
        binding.previewView.isPlaying =
            state.mode == MixSquarePublishPreviewMode.SHEET_MIX && state.phase == MixSquarePublishPreviewPhase.PLAYING
        // A zero duration yields 0 rather than dividing by zero.
        binding.previewView.progressFraction =
            if (state.mode == MixSquarePublishPreviewMode.SHEET_MIX && state.duration > 0L) {
                (state.position.toFloat() / state.duration.toFloat())
            } else {
                0f
            }

        // Set only under single preview with a non-null audio id.
        val activeKey = state.audioId
            ?.takeIf { state.mode == MixSquarePublishPreviewMode.SHEET_SINGLE }
            ?.let { AudioKey(it, state.originType) }
        // Rows to update are the previously active one and the new one; when they are the same key
        // the set holds one entry.
        val keysToRefresh = buildSet {
            audioAdapter.currentActiveKey?.let(::add)
            activeKey?.let(::add)
        }
        if (keysToRefresh.isNotEmpty()) {
            // Edits go into a copy of the rows, which then replaces the adapter's list as a whole.
            val rows = ArrayList(audioAdapter.currentItems)
            val changedIndexes = mutableListOf<Int>()
            keysToRefresh.forEach { key ->
                val index = audioAdapter.currentItems.indexOfFirst { it.bean.audioKey() == key }
                if (index >= 0) {
                    val row = audioAdapter.currentItems[index]
                    val active = key == activeKey
                    val updated = row.copy(
                        previewPhase = if (active) state.phase else MixSquarePublishPreviewPhase.IDLE,
                        previewPosition = if (active) state.position else 0L,
                        previewDuration = if (active) state.duration else 0L,
                    )
                    // Only rows whose preview fields really changed are notified, each with a
                    // payload so RecyclerView requests a partial bind instead of a full one.
                    if (row != updated) {
                        rows[index] = updated
                        changedIndexes.add(index)
                    }
                }
            }
            audioAdapter.currentItems = rows
            // Remembered so the next emission can reset this row to idle when the preview moves
            // elsewhere.
            audioAdapter.currentActiveKey = activeKey
            changedIndexes.forEach { index ->
                audioAdapter.notifyItemChanged(index, "mix_square.publish.audio.preview")
            }
        }
        // Comparing with the previous phase keeps repeated FAILED emissions from stacking toasts.
        if (state.phase == MixSquarePublishPreviewPhase.FAILED && previewPhase != state.phase) {
            Toast.makeText(requireContext(), R.string.mix_square_publish_preview_failed, Toast.LENGTH_SHORT).show()
        }
        previewPhase = state.phase
    }

    /**
     * Builds one pill-shaped tab whose colours, weight and stroke depend on whether it matches the
     * selected category.
     */
    private fun createTab(label: String, categoryId: Int): TextView {
        val selected = categoryId == selectedCategory
        return TextView(requireContext()).apply {
            text = label
            gravity = Gravity.CENTER
            isSelected = selected
            setPadding(15.dpToPx(), 0, 15.dpToPx(), 0)
            setTextColor(ContextCompat.getColor(context, if (selected) R.color.rainly_yellow else R.color.rainly_white_80))
            textSize = 11f
            setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            background = GradientDrawable().apply {
                cornerRadius = 999f
                setColor(
                    if (selected) 0x21FFFFFF
                    else ContextCompat.getColor(requireContext(), R.color.mix_square_neutral_green)
                )
                // Stroke is 0.7dp rounded to whole pixels with a minimum of 1: density 2.0 gives
                // 1.4, so 1 px, and density 3.0 gives 2.1, so 2 px.
                setStroke(
                    (this@MixSquarePublishRecipeSheet.resources.displayMetrics.density * 0.7f)
                        .roundToInt()
                        .coerceAtLeast(1),
                    ContextCompat.getColor(
                        requireContext(),
                        if (selected) R.color.mix_square_tab_stroke_selected else R.color.rainly_yellow_20
                    )
                )
            }
            // The re-render runs at once from the current state, rebuilding the tabs so the
            // clicked one shows as selected, and a load for that category is requested afterwards.
            setOnClickListener {
                selectedCategory = categoryId
                renderState(viewModel.uiStateFlow.value)
                viewModel.loadMore(categoryId)
            }
        }
    }

    private companion object {
        /**
         * Bundle key for the selected category id.
         */
        const val STATE_CATEGORY = "mix_publish.recipe.category"
    }
}
