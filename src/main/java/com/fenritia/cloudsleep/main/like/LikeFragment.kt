/*
 * Shows the user's liked mixes in a list with a search box and marks the ones that are playing.
 * When the view is built, it creates the adapter and takes its items from the MainActivity
 * presenter's LikeViewState, with custom mixes placed first. It then collects the shared audio
 * state so that playing flags stay current. The searchActive flag and filteredAudios decide what
 * refreshList shows and what a back press undoes. A SoundsPresenter attached in onCreate lives for
 * the whole fragment and is executed in onDestroy.
 */
package com.fenritia.cloudsleep.main.like

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.tellalor.base.BaseVBFragment
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.databinding.FragmentLikeBinding
import com.fenritia.cloudsleep.main.LikeViewState
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.MainPresenter
import com.fenritia.cloudsleep.main.SoundStateCollector
import com.fenritia.cloudsleep.main.sounds.SharedViewModel
import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter

class LikeFragment : BaseVBFragment<FragmentLikeBinding, Marker, LikePresenter>() {

    var playbackObserver: SoundsPresenter? = null
    var audioAdapter: CollectionAudioAdapter? = null
    /**
     * True while a search is in progress; the back callback acts only when it is set, and
     * updateEmptyState uses it to choose which list decides emptiness.
     */
    var searchActive = false
    /**
     * Raised only for the length of the programmatic setText in the back handler.
     */
    var suppressTextWatcher = false
    var layoutListener: KeyboardVisibilityListener? = null

    val sharedViewModel by activityViewModels<SharedViewModel>()
    val audioViewModel by activityViewModels<SoundsSharedAudioViewModel>()

    /**
     * The list handed to the adapter; refreshList can replace it with filteredAudios, so the two
     * fields may refer to one instance.
     */
    var likedAudios: List<MixAudio> = ArrayList()
    var filteredAudios: List<MixAudio> = ArrayList()

    /**
     * Created disabled, so it takes no back presses until enabled; after handling a press it
     * disables itself, so the next press goes to the dispatcher's other callbacks.
     */
    val backPressCallback = object : OnBackPressedCallback(false) {

        override fun handleOnBackPressed() {
            if (!searchActive) return

            searchActive = false
            isEnabled = false

            // Focus is cleared and the keyboard hidden before the query is reset.
            binding.etSearch.clearFocus()
            val inputMethodManager =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)

            // Clear the query without letting the text watcher react to it
            suppressTextWatcher = true
            binding.etSearch.setText("")
            suppressTextWatcher = false
            binding.clearButton.visibility = View.GONE
            refreshList()
        }
    }

    override fun createPresenter(): LikePresenter {
        return LikePresenter()
    }
    override fun getBindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> FragmentLikeBinding = FragmentLikeBinding::inflate

    override fun initView() {
        audioAdapter = CollectionAudioAdapter(requireContext()).apply {
            onItemClick = LikeItemAction(this@LikeFragment, 0)
            itemListener2 = LikeItemAction(this@LikeFragment, 1)
        }

        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(this@LikeFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = audioAdapter
            // The decorator is built around an adapter wrapping this RecyclerView; no reference to
            // it is kept here.
            VerticalOverScrollBounceEffectDecorator(RecyclerViewOverScrollDecorAdapter(this))
        }

        val mainActivity = activity as? MainActivity
        val sharedLikeItems = mainActivity
            ?.let { ((it.presenter as MainPresenter).model as LikeViewState).items as List<MixAudio>? }

        if (sharedLikeItems != null) {
            // For example, [A custom, B, C custom, D] becomes [A, C, D, B].
            filteredAudios = partitionCustomFirst(sharedLikeItems)
            // Both fields share one instance here until a search replaces likedAudios.
            likedAudios = filteredAudios
        }

        audioAdapter?.setItems(likedAudios)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is bound to the view lifecycle, so it stops when the view is destroyed
            // and restarts with the next view.
            audioViewModel.uiState.collect(SoundStateCollector(this@LikeFragment, 1))
        }

        initSearch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built in onCreate rather than initView, so one observer outlives view recreation until
        // onDestroy.
        playbackObserver =
            SoundsPresenter(sharedViewModel).also { soundsPresenter ->
                soundsPresenter.attach(this)
            }
        // Passing the fragment as owner removes the callback when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        playbackObserver?.execute()
    }

    override fun onDestroyView() {
        // Removed before super.onDestroyView, while binding still refers to the current views.
        layoutListener?.let { listener ->
            binding.rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
        layoutListener = null
        super.onDestroyView()
    }

    override fun initData() = Unit

    /** As the mix home drives its favourites page: whether it is shown, its list, adapter and selection. */
    var active = true
    /**
     * The properties below read binding, so callers should check this first.
     */
    val ready: Boolean get() = view != null
    val refreshLayout: android.view.View get() = binding.recyclerView
    val adapter: CollectionAudioAdapter? get() = audioAdapter
    var selectedId: String? = null

    fun prepareForShow() = refreshList()

    fun restoreSelection(id: String?) {
        selectedId = id
        refreshPlaybackState()
    }

    fun reloadIfNeeded() {
        // During a search the list is left alone, so the shown results are not replaced.
        if (!searchActive) refreshList()
    }

    private fun initSearch() {
        binding.clearButton.visibility = View.GONE

        binding.etSearch.addTextChangedListener(SearchTextWatcher(this, 0))
        binding.clearButton.setOnClickListener {
            binding.etSearch.setText("")
        }

        // A fresh mutable boolean holder is passed to the listener for its own use.
        layoutListener = KeyboardVisibilityListener(binding.rootLayout, Ref.BooleanRef(), this)

        binding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun refreshList() {
        // If filteredAudios is empty, likedAudios stays as it is; otherwise likedAudios is
        // replaced, and both fields then refer to the same list.
        val displayedItems = filteredAudios.ifEmpty { likedAudios }
        likedAudios = displayedItems

        audioAdapter?.setItems(displayedItems)
        updateEmptyState()
        refreshPlaybackState()
    }

    fun updateEmptyState() {
        // During a search the empty view follows the filtered results; otherwise it follows the
        // full list.
        val hasResults = if (searchActive) filteredAudios.isNotEmpty() else likedAudios.isNotEmpty()
        binding.emptyView.visibility = if (hasResults) View.GONE else View.VISIBLE
        binding.recyclerView.visibility = if (hasResults) View.VISIBLE else View.GONE
    }

    fun refreshPlaybackState() {
        val playbackState = audioViewModel.uiState.value
        // With no liked items, neither the presenter nor the adapter is updated.
        if (likedAudios.isEmpty()) return
        updatePlayingState(playbackState.playingTracks, playbackState.isPlaying)
    }

    fun updatePlayingState(playing: Set<String>, isPlaying: Boolean) {
        (presenter as LikePresenter).updatePlayingState(
            filteredAudios,
            isPlaying,
            playing
        )

        // An identity check, so a shared instance is updated only once.
        if (likedAudios !== filteredAudios) {
            (presenter as LikePresenter).updatePlayingState(
                likedAudios,
                isPlaying,
                playing
            )
        }

        // The floating title is rebuilt only when audio is playing and at least one liked mix is
        // flagged as playing.
        if (isPlaying) {
            (activity as? MainActivity)
                ?.takeIf { likedAudios.any { it.isPlaying } }
                ?.apply {
                    val playbackState = soundsSharedViewModel.uiState.value
                    binding.floatingView.floatingPlayTitle.text =
                        (presenter as MainPresenter).buildMixName(playbackState)
                }
        }

        // Resubmitted so the adapter redraws the new playing flags.
        audioAdapter?.setItems(likedAudios)
    }

    override fun onClick(v: android.view.View) = Unit

    companion object {
        // Custom mixes first, followed by the remaining mixes in reverse order
        @JvmStatic
        fun partitionCustomFirst(list: List<MixAudio>): List<MixAudio> {
            // An empty input is returned as the same instance, not a copy.
            if (list.isEmpty()) {
                return list
            }
            val (custom, others) = list.partition { it.origin == MixAudioOrigin.CUSTOM }
            val result = ArrayList<MixAudio>()
            result.addAll(custom)
            // asReversed gives a reversed view; addAll copies it, so result does not depend on the
            // input afterwards.
            result.addAll(others.asReversed())
            return result
        }
    }
}
