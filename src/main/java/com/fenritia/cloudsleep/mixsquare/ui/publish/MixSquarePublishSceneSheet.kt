/*
 * A bottom-sheet step for picking scene tags and typing a short custom scene title, both kept in
 * the shared view model. The sheet reads the view model's ui state once at setup and then again on
 * each emission while started, redrawing a tag grid of three items per row. Grid views are cached
 * per tag id so that state changes restyle existing items, and the grid is rebuilt only when the
 * item list or the computed item width changes. Taps and text edits go back to the view model,
 * which emits the next state to draw.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.SheetMixSquarePublishSceneBinding
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStep
import kotlinx.coroutines.launch

class MixSquarePublishSceneSheet : MixSquarePublishBottomSheetFragment() {
    private var _binding: SheetMixSquarePublishSceneBinding? = null
    private val binding get() = requireNotNull(_binding)
    /**
     * The tag id and label pairs last drawn into the grid, compared with each new list to decide
     * whether the grid must be rebuilt.
     */
    private var renderedItems: List<Pair<Int, String>> = emptyList()
    /**
     * Holds the pixel width last given to each grid item (the value of targetColumnCount), not a
     * number of columns.
     */
    private var columnCount: Int = 0
    /**
     * Views of each drawn item, keyed by tag id, so selection changes can restyle them without
     * inflating new ones.
     */
    private val itemViews = linkedMapOf<Int, SceneItemViews>()
    private var suppressTextWatcher = false

    override val step: MixSquarePublishStep = MixSquarePublishStep.SCENE

    override val sheetHeightRatio: Float = 0.48f

    override val sheetMinHeight: Int
        get() = resources.getDimensionPixelSize(R.dimen.mix_publish_sheet_min_height)

    override val isExpandedOffsetEnabled: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetMixSquarePublishSceneBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Clears the cached items and width along with the binding. Otherwise a recreated view would
     * pass the structure check against stale data and skip building its new, empty grid.
     */
    override fun onDestroyView() {
        renderedItems = emptyList()
        columnCount = 0
        itemViews.clear()
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Brings the shared view model to this sheet's step when the sheet opens while another
        // step is current.
        if (viewModel.uiState.value.step != step) viewModel.moveToStep(step)

        binding.sheetHeader.subtitleText.setText(R.string.mix_square_publish_scene_subtitle)
        binding.sheetHeader.titleText.setText(R.string.mix_square_publish_add_scene)
        binding.sheetHeader.closeButton.setOnClickListener { dismiss() }

        // Caps the custom scene title at four characters while it is typed.
        binding.customSceneInput.filters = arrayOf(InputFilter.LengthFilter(4))
        val state = viewModel.uiState.value
        val title = state.sceneState.title
        // The flag is raised around the programmatic setText so that showing the stored title does
        // not send it back to the view model as an edit.
        suppressTextWatcher = true
        binding.customSceneInput.setText(title)
        suppressTextWatcher = false
        
        val watcher = SceneTextWatcher { newTitle ->
            if (!suppressTextWatcher) {
                viewModel.updateSceneTitle(newTitle)
            }
        }
        binding.customSceneInput.addTextChangedListener(watcher)

        binding.confirmButton.setOnClickListener { dismiss() }

        // renderState does nothing while the grid has zero width, so the first draw runs now only
        // if layout has already finished; otherwise it is left to the layout-change listener.
        if (binding.tagGrid.isLaidOut && !binding.tagGrid.isLayoutRequested) {
            renderState(viewModel.uiState.value)
        } else {
            binding.tagGrid.addOnLayoutChangeListener(SceneLayoutChangeListener(this))
        }

        // Redraws on every state emission while the view is at least started, and stops collecting
        // when it falls below started.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { newState ->
                    renderState(newState)
                }
            }
        }
    }

    internal fun renderCurrentState() = renderState(viewModel.uiState.value)

    private fun renderState(state: MixSquarePublishUiState) {
        val currentSceneState = state.sceneState

        val selectedIds = currentSceneState.items
        binding.selectedCountText.text = getString(R.string.mix_square_publish_tag_selected_count, selectedIds.size)
        
        binding.tagRetryButton.visibility = if (state.loadState == MixSquarePublishLoadState.FAILED) View.VISIBLE else View.GONE
        binding.tagRetryButton.text = getString(R.string.mix_square_publish_scene_retry)
        // The listener is set again on every render; each call replaces the previous one.
        binding.tagRetryButton.setOnClickListener { viewModel.retry() }

        val knownTagIds = state.tags.items.map { it.tagId }.toSet()
        val tagItems = state.tags.items.map { tag -> tag.tagId to tag.name }
        // Selected ids not in the loaded tag list still get an item, named by a fixed prefix plus
        // the id, so they can be seen and deselected.
        val unknownTagItems = selectedIds
            .filter { it !in knownTagIds }
            .map { tagId -> tagId to "\u6807\u7b7e $tagId" }
        val displayItems = tagItems + unknownTagItems
        val selectedIdSet = selectedIds.toSet()

        val containerWidth = binding.tagGrid.width
        // Returns before any layout work when the grid has not been measured yet.
        if (containerWidth <= 0) return

        val marginPx = dpToPx(4)
        val paddingStart = binding.tagGrid.paddingStart
        val paddingEnd = binding.tagGrid.paddingEnd
        val gridWidth = containerWidth
        
        require(gridWidth > 0) { "Grid width must be positive" }
        require(paddingStart >= 0 && paddingEnd >= 0) { "Grid padding cannot be negative" }
        require(marginPx >= 0) { "Item margin cannot be negative" }
        // Three columns; each item has a margin on both sides
        val effectiveWidth = gridWidth - paddingStart - paddingEnd - (marginPx * 6)
        val targetColumnCount = (effectiveWidth / 3).coerceAtLeast(1)
        
        // List equality compares each id and name pair in order, so a rename, a reorder or a new
        // tag all force a rebuild.
        val isStructureMatching = displayItems == renderedItems && targetColumnCount == columnCount

        // Rebuild the grid only when the items or the item width change
        if (!isStructureMatching) {
            renderedItems = displayItems
            columnCount = targetColumnCount
            // The cache is emptied together with the grid so that it never holds views that are no
            // longer attached.
            itemViews.clear()
            binding.tagGrid.removeAllViews()
            
            displayItems.forEach { (itemId, name) ->
                val itemRoot = LinearLayout(requireContext()).apply {
                    gravity = android.view.Gravity.CENTER
                    orientation = LinearLayout.HORIZONTAL
                    isClickable = true
                    isFocusable = true
                    contentDescription = name
                }
                
                val iconView = ImageView(requireContext())
                val textView = TextView(requireContext()).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // Keeps the label within the item width minus room for the 12 dp icon, the 6
                    // dp gap and some spare space, with at least 1 px.
                    val maxTextWidth = targetColumnCount - dpToPx(30)
                    this.maxWidth = maxTextWidth.coerceAtLeast(1)
                    textSize = 11f
                }
                
                itemRoot.addView(iconView, LinearLayout.LayoutParams(dpToPx(12), dpToPx(12)))
                itemRoot.addView(textView, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dpToPx(6)
                })
                
                itemRoot.setOnClickListener {
                    // A tap only tells the view model; the item changes its look when the next
                    // state is collected and drawn.
                    viewModel.toggleSceneTag(itemId)
                }
                
                itemViews[itemId] = SceneItemViews(itemRoot, iconView, textView)
                
                val params = GridLayout.LayoutParams().apply {
                    width = targetColumnCount
                    height = dpToPx(46)
                    setMargins(marginPx, marginPx, marginPx, marginPx)
                }
                binding.tagGrid.addView(itemRoot, params)
            }
        }

        // Runs on every render, rebuild or not, so selection styling always follows the current
        // state. Ids without a cached view are skipped.
        displayItems.forEach { (id, name) ->
            val views = itemViews[id] ?: return@forEach
            val isSelected = id in selectedIdSet
            
            views.rootView.isSelected = isSelected
            views.rootView.contentDescription = name
            views.rootView.background = ContextCompat.getDrawable(
                views.rootView.context,
                if (isSelected) R.drawable.bg_mix_publish_cover_option_active
                else R.drawable.bg_mix_publish_option
            )
            views.iconView.setImageResource(
                if (isSelected) R.drawable.ic_mix_publish_option_selected
                else R.drawable.ic_mix_publish_option_unselected
            )
            views.labelView.text = name
            views.labelView.setTextColor(
                ContextCompat.getColor(
                    views.rootView.context,
                    if (isSelected) R.color.music_text_primary else R.color.music_text_secondary
                )
            )
            views.labelView.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
