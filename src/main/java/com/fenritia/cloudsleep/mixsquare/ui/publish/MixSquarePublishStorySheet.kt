/*
 * A bottom sheet for the story step of publishing. It edits the title and description, shows the
 * chosen cover in a large preview, and offers a horizontal strip of default covers plus a picker
 * for a local image. Text edits go to the view model through commitTextEdits. The view model's
 * uiState flow then drives the counters, the preview, the loading row, the strip and its selection
 * highlight. Fields remember the last rendered cover, cover list and selected id, so each emission
 * only redoes the parts that changed; all of this state is reset in onDestroyView together with
 * the binding.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.SheetMixSquarePublishStoryBinding
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCover
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStep

import imagecache.CoverCacheModel

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

class MixSquarePublishStorySheet : MixSquarePublishBottomSheetFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: SheetMixSquarePublishStoryBinding? = null
    private val binding get() = requireNotNull(_binding)
    /**
     * True while the inputs are filled in code; commitTextEdits returns early while it is set, so
     * those writes are not sent back as user edits.
     */
    private var isBindingText = false
    /**
     * The cover last drawn in the preview; an equal cover in a later emission skips the reload.
     */
    private var currentCover: MixSquarePublishCover? = null
    /**
     * Created on the first non-blank cover and reused for later loads; cancelled and dropped in
     * onDestroyView.
     */
    private var coverImageLoader: CoverImageLoader? = null
    /**
     * Id and URL pairs of the strip as currently built; any difference in the list triggers a full
     * rebuild.
     */
    private var defaultCovers: List<Pair<Int, String>> = emptyList()
    /**
     * Id of the tile currently highlighted, or null when none is highlighted or right after a
     * rebuild.
     */
    private var selectedDefaultCoverId: Int? = null
    /**
     * The three maps are keyed by defaultCoverId and hold the tile root, image and check mark for
     * each default cover.
     */
    private val coverLayouts = mutableMapOf<Int, FrameLayout>()
    private val coverImageViews = mutableMapOf<Int, ImageView>()
    private val coverCheckViews = mutableMapOf<Int, ImageView>()
    /**
     * Registered as a property initializer so it exists before the fragment starts; a cancelled
     * pick yields a null uri and is ignored.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) viewModel.selectLocalCover(uri)
    }

    override val step = MixSquarePublishStep.STORY

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View {
        _binding = SheetMixSquarePublishStoryBinding.inflate(inflater, container, false)
        // Both the preview and its parent clip to their outline, so the image takes the shape of
        // their backgrounds.
        binding.coverPreview.clipToOutline = true
        (binding.coverPreview.parent as android.view.View).clipToOutline = true
        return binding.root
    }

    override fun onDestroyView() {
        // Pending preview loads are cancelled before the binding is dropped, so no result lands in
        // a destroyed view.
        coverImageLoader?.cancel()
        coverImageLoader = null
        // Tile image requests are cleared before the maps that reference the views are emptied.
        coverImageViews.values.forEach { imageView ->
            Glide.with(imageView).clear(imageView)
        }
        currentCover = null
        defaultCovers = emptyList()
        selectedDefaultCoverId = null
        coverLayouts.clear()
        coverImageViews.clear()
        coverCheckViews.clear()
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the view model's step in sync when this sheet is shown while another step is
        // recorded.
        if (viewModel.uiState.value.step != step) viewModel.selectStep(step)
        binding.sheetHeader.subtitleText.setText(R.string.publish_story_subtitle)
        binding.sheetHeader.titleText.setText(R.string.mix_nav_publish)
        binding.sheetHeader.closeButton.setOnClickListener { dismiss() }
        // Before a form exists, the inputs are seeded from defaultForm.
        val form = viewModel.uiState.value.form ?: viewModel.uiState.value.defaultForm
        isBindingText = true
        // Filters are set before setText, so text longer than 30 or 200 characters is cut when
        // placed in the inputs.
        binding.titleInput.filters = arrayOf(InputFilter.LengthFilter(30))
        binding.descriptionInput.filters =
            arrayOf(InputFilter.LengthFilter(200))
        binding.titleInput.setText(form.title)
        binding.descriptionInput.setText(form.description)
        isBindingText = false
        // Each change in either field writes both current texts back into the form.
        binding.titleInput.addTextChangedListener(SceneTextWatcher { commitTextEdits() })
        binding.descriptionInput.addTextChangedListener(SceneTextWatcher { commitTextEdits() })
        binding.coverPickButton.setOnClickListener { pickImageLauncher.launch(arrayOf("image/*")) }
        binding.nextButton.setOnClickListener { dismiss() }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and restarts from the latest
            // state when it returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    val form = state.form ?: return@collect
                    val cover = form.cover
                    binding.titleCounter.text = getString(R.string.mix_create_counter, form.title.length)
                    binding.descriptionCounter.text = getString(
                        R.string.member_page_bind_counter,
                        form.description.length
                    )
                    if (currentCover != cover) {
                        currentCover = cover
                        val preview = binding.coverPreview
                        // A blank display URI cancels any load and swaps the preview for the
                        // placeholder.
                        if (cover.displayUri.isBlank()) {
                            coverImageLoader?.cancel()
                            preview.isVisible = false
                            binding.coverPlaceholder.isVisible = true
                        } else {
                            val loader = coverImageLoader ?: CoverImageLoader(preview).also { coverImageLoader = it }
                            preview.isVisible = true
                            binding.coverPlaceholder.isVisible = false
                            val previousTarget = loader.currentTarget
                            // The previous target is cleared unless it is the same object as the
                            // loader's retainedTarget, which is left untouched.
                            if (previousTarget != null && previousTarget !== loader.retainedTarget) {
                                loader.requestManager.clear(previousTarget)
                            }
                            val targetView = loader.view
                            val density = targetView.resources.displayMetrics.density
                            val defaultCover = cover as? MixSquarePublishCover.Default
                            // Default covers load through a cache model when one can be built;
                            // with an id of 0 or less, or a blank URL, the raw displayUri is
                            // loaded instead.
                            val model: Any = if (defaultCover != null) {
                                defaultCoverCacheModel(defaultCover.defaultCoverId, defaultCover.displayUri)
                                    ?.toGlideModel() ?: cover.displayUri
                            } else {
                                cover.displayUri
                            }
                            // Before layout the view width is 0, so the screen width is used.
                            // Height is 200 dp; for example, at density 3 that is 600 px.
                            val targetWidth = targetView.width.takeIf { it > 0 }
                                ?: targetView.resources.displayMetrics.widthPixels
                            val target = CoverPreviewTarget(loader, {}, targetWidth, (200 * density).roundToInt())
                            loader.currentTarget = target
                            var request = loader.requestManager.load(model).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop().dontAnimate()
                            // Default covers also request a thumbnail at 112 by 136 dp with the
                            // same model and options as the strip tiles.
                            if (defaultCover != null) {
                                request = request.thumbnail(
                                    loader.requestManager.load(model)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .override((112 * density).roundToInt(), (136 * density).roundToInt())
                                        .centerCrop()
                                        .dontAnimate()
                                )
                            }
                            request.into(target)
                        }
                    }
                    val loadState = state.loadState
                    val coverList = state.coverList
                    // The strip is shown only when loading is READY and at least one default cover
                    // exists; otherwise the loading row takes its place.
                    val hasCoverContent = loadState == MixSquarePublishLoadState.READY &&
                        coverList.defaultCovers.isNotEmpty()
                    binding.coverLoadingRow.isVisible = !hasCoverContent
                    binding.coverLoadingRow.updateLayoutParams {
                        // The row is 88 dp tall while loading and 64 dp in every other state.
                        height = (if (loadState == MixSquarePublishLoadState.LOADING) 88 else 64).dpToPx()
                    }
                    binding.coverLoadingRow.setOnClickListener(
                        if (loadState == MixSquarePublishLoadState.FAILED) {
                            View.OnClickListener { viewModel.retryInitialLoad() }
                        } else {
                            null
                        }
                    )
                    binding.loadingIndicator.isVisible = loadState == MixSquarePublishLoadState.LOADING
                    binding.contentGroup.isVisible = hasCoverContent
                    binding.statusText.text = when (loadState) {
                        MixSquarePublishLoadState.LOADING -> getString(R.string.publish_loading_subtitle)
                        MixSquarePublishLoadState.FAILED -> getString(R.string.publish_load_failed_title)
                        else -> getString(R.string.publish_loading_title)
                    }
                    // Reduced to id and URL pairs, so changes in other item fields, such as
                    // mimeType, do not rebuild the strip.
                    val nextCovers = coverList.defaultCovers.map { it.defaultCoverId to it.url }
                    // Null when the cover is not a default one, for example a picked local image,
                    // which clears the highlight.
                    val selectedId = (cover as? MixSquarePublishCover.Default)?.defaultCoverId
                    if (nextCovers != defaultCovers) {
                        defaultCovers = nextCovers
                        coverImageViews.values.forEach { imageView ->
                            Glide.with(imageView).clear(imageView)
                        }
                        coverLayouts.clear()
                        coverImageViews.clear()
                        coverCheckViews.clear()
                        // Old tiles are cleared from Glide and the maps before new ones are added,
                        // so the maps only hold views that are on screen.
                        binding.coverList.removeAllViews()
                        coverList.defaultCovers.forEach { item ->
                            val root = FrameLayout(requireContext()).apply {
                                contentDescription = getString(R.string.cover_default_item_desc)
                                background = androidx.core.content.ContextCompat.getDrawable(
                                    context,
                                    R.drawable.bg_mix_publish_cover_option
                                )
                            }
                            val image = ImageView(root.context).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                clipToOutline = true
                                background = androidx.core.content.ContextCompat.getDrawable(
                                    context,
                                    R.drawable.bg_mix_cover_clip
                                )
                            }
                            root.addView(
                                image,
                                FrameLayout.LayoutParams(
                                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                                ).apply {
                                    // A 1 dp inset for unselected tiles; the selection pass widens
                                    // it to 2 dp.
                                    setMargins(1.dpToPx(), 1.dpToPx(), 1.dpToPx(), 1.dpToPx())
                                }
                            )
                            val check = ImageView(root.context).apply {
                                setImageResource(R.drawable.ic_mix_cover_selected)
                                setPadding(7.dpToPx(), 7.dpToPx(), 7.dpToPx(), 7.dpToPx())
                                background = androidx.core.content.ContextCompat.getDrawable(
                                    context,
                                    R.drawable.bg_mix_keyword_chip_active
                                )
                                // Hidden until the selection pass shows it for the chosen id.
                                isVisible = false
                            }
                            root.addView(
                                check,
                                FrameLayout.LayoutParams(28.dpToPx(), 28.dpToPx(), Gravity.END or Gravity.TOP).apply {
                                    topMargin = 8.dpToPx()
                                    marginEnd = 8.dpToPx()
                                }
                            )
                            coverLayouts[item.defaultCoverId] = root
                            coverImageViews[item.defaultCoverId] = image
                            coverCheckViews[item.defaultCoverId] = check
                            // Tiles use the same cache model as the preview, falling back to the
                            // plain URL when none can be built.
                            val cacheModel = defaultCoverCacheModel(item.defaultCoverId, item.url)
                            Glide.with(image)
                                .load(if (cacheModel != null) cacheModel.toGlideModel() else item.url)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .override(112.dpToPx(), 136.dpToPx())
                                .centerCrop()
                                .dontAnimate()
                                .into(image)
                            // A tap only reports the choice; the highlight changes when the
                            // resulting state comes back through the flow.
                            root.setOnClickListener {
                                viewModel.selectCover(
                                    MixSquarePublishCover.Default(
                                        defaultCoverId = item.defaultCoverId,
                                        displayUri = item.url,
                                        mimeType = item.mimeType,
                                    )
                                )
                            }
                            binding.coverList.addView(
                                root,
                                LinearLayout.LayoutParams(112.dpToPx(), 136.dpToPx())
                                    .apply { marginEnd = 10.dpToPx() }
                            )
                        }
                        // Reset so the selection pass below runs against the freshly built tiles
                        // even if the selected id is unchanged.
                        selectedDefaultCoverId = null
                    }
                    if (selectedId != selectedDefaultCoverId) {
                        // Only the old and new ids are touched. For example, going from 3 to 5
                        // resets tile 3 to the plain background and 1 dp inset, and gives tile 5
                        // the selected background, check mark and 2 dp inset.
                        listOfNotNull(selectedDefaultCoverId, selectedId).distinct().forEach { id ->
                            val selected = id == selectedId
                            coverLayouts[id]?.background = androidx.core.content.ContextCompat.getDrawable(
                                requireContext(),
                                if (selected) R.drawable.bg_mix_publish_cover_option_selected
                                else R.drawable.bg_mix_publish_cover_option
                            )
                            coverCheckViews[id]?.isVisible = selected
                            coverImageViews[id]?.let { imageView ->
                                val params =
                                    imageView.layoutParams as? FrameLayout.LayoutParams ?: return@let
                                params.setMargins(
                                    if (selected) 2.dpToPx() else 1.dpToPx(),
                                    if (selected) 2.dpToPx() else 1.dpToPx(),
                                    if (selected) 2.dpToPx() else 1.dpToPx(),
                                    if (selected) 2.dpToPx() else 1.dpToPx()
                                )
                                // Reassigning the params makes the changed margins take effect.
                                imageView.layoutParams = params
                            }
                        }
                        selectedDefaultCoverId = selectedId
                    }
                }
            }
        }
    }

    // Builds a cache-keyed image model for a default cover; null when the id or URL is unusable.
    private fun defaultCoverCacheModel(defaultCoverId: Int, sourceUrl: String): CoverCacheModel? {
        // Non-positive ids and blank or whitespace-only URLs give null, and callers fall back to
        // the plain URL.
        if (defaultCoverId <= 0) return null
        val url = sourceUrl.trim().takeIf { it.isNotEmpty() } ?: return null
        // The key depends only on the id, so the same default cover maps to one cache entry
        // whatever its URL string.
        return CoverCacheModel(url, "mix-square-cover:v1:default:$defaultCoverId", 0)
    }

    private fun commitTextEdits() {
        // Ignores watcher calls caused by code filling the inputs.
        if (isBindingText) return
        // Without a form in state there is nothing to copy, so the edit is dropped.
        val form = viewModel.uiState.value.form ?: return
        viewModel.updateForm(
            form.copy(
                title = binding.titleInput.text.toString(),
                description = binding.descriptionInput.text.toString()
            )
        )
    }
}
