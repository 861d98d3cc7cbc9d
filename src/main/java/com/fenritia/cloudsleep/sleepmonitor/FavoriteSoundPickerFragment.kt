/*
 * Shows the saved mixes as a scrolling column of text rows and plays the tapped one through the
 * activity-wide sounds view model. The mixes are loaded once per view in a coroutine; only then is
 * isFavoritesLoaded set and the list drawn. playingId is rebuilt from the view model's current
 * tracks before that first draw, then set directly on each tap, so only one row is marked at a
 * time.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.main.like.LikeModel
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import kotlinx.coroutines.launch

/** The sleep picker's favourites page: the saved mixes; a tap plays one (the one playing is marked). */
class FavoriteSoundPickerFragment : Fragment() {
    private val audioViewModel: SoundsSharedAudioViewModel by activityViewModels()
    var isVisibleToUser = false
    var isFavoritesLoaded = false
    var mixes: List<MixAudio> = emptyList()
    private var playingId: String? = null
    /**
     * The row container; it exists only from onCreateView on, which is why renderList checks view
     * first.
     */
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            val model = LikeModel()
            model.getLikesData()
            mixes = model.likesData.value.orEmpty()
            isFavoritesLoaded = true
            refreshPlayingFromState()
            renderList(mixes)
        }
    }

    /** The empty line until the mixes are loaded. */
    fun render() {
        // Once loaded, this does nothing, so a late call never blanks a list already drawn.
        if (!isFavoritesLoaded) renderList(emptyList())
    }

    fun refreshPlayingFromState() {
        // The current track ids are sorted and joined with "-", so tracks "b" and "a" give "a-b"
        // whatever their play order; no tracks gives "", stored as null so no row matches.
        val playing = audioViewModel.trackFlow.value.map { it.audioId }.sorted().joinToString("-")
        playingId = playing.takeIf { it.isNotEmpty() }
    }

    fun renderList(items: List<MixAudio>) {
        // A call after the view is gone would touch a detached list, so it does nothing.
        if (view == null) return
        list.removeAllViews()
        if (items.isEmpty()) {
            list.addView(row(getString(R.string.sleep_sound_picker_no_favorites)))
            return
        }
        items.forEach { mix ->
            list.addView(row(mix.mixName).apply {
                // A row is marked only when the mix's uniqueMixId equals playingId exactly.
                isSelected = mix.uniqueMixId == playingId
                setTextColor(if (isSelected) Color.parseColor("#F1D198") else Color.WHITE)
                setOnClickListener {
                    audioViewModel.addMixedTracks(mix.uniqueMixBeanList.mapNotNull { it })
                    playingId = mix.uniqueMixId
                    // Redraws from the whole loaded list, not from items, so the mark moves at
                    // once without asking the view model.
                    renderList(mixes)
                }
            })
        }
    }

    private fun row(text: String) = TextView(requireContext()).apply {
        this.text = text
        textSize = 15f
        setTextColor(Color.WHITE)
        val pad = (14 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }
}
