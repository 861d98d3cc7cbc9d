/*
 * Removes one track from the mix shown in a CustomAudioSettingView when its delete control is
 * clicked. The click filters the deleted id out of both the mapping list and the bean list of the
 * view's current MixtureAudioInfo. It then rebuilds the mix's name, description, unique id and
 * JSON mapping string from what remains, and marks the mix as playing. After that it refreshes the
 * title, the saved mix, the adapter items and the save button label, and fires onAudioDelete. It
 * hides the view once no mappings are left.
 */
package audio.setting

import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainPresenter
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioMapping
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.service.SoundsAudioUiState
import com.fenritia.cloudsleep.view.customaudiosettingview.CustomAudioSettingView

class AudioSettingDeleteListener(
    val view: CustomAudioSettingView,
    val audioMapping: AudioMapping?,
    val adapter: CustomAudioSettingView.AudioSettingAdapter,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val mixtureAudioInfo: MixtureAudioInfo? = view.currentMixtureAudioInfo
        val deletedId: Int? = audioMapping?.audioId

        val presenter = view.mainPresenter

        // If the current mix or the deleted id is null, the mix is left as it is, but the UI
        // refresh below still runs.
        if (mixtureAudioInfo != null && deletedId != null) {
            val newMappings = ArrayList<AudioMapping>()
            for (item in mixtureAudioInfo.audioMapping) {
                // Every mapping with a matching id is dropped, so duplicate entries for the
                // deleted track all go.
                if (item.audioId != deletedId) {
                    newMappings.add(item)
                }
            }
            mixtureAudioInfo.audioMapping = newMappings

            val newBeans = ArrayList<AudioItemBean>()
            for (bean in mixtureAudioInfo.uniqueMixBeanList) {
                // A null bean yields a null id, which never equals the non-null deletedId, so null
                // beans are kept.
                if (bean?.audioId != deletedId) {
                    newBeans.add(bean)
                }
            }
            mixtureAudioInfo.uniqueMixBeanList = newBeans

            val ids: Set<String> = newMappings.map { m -> m.audioId.toString() }.toSet()
            val presenterState = SoundsAudioUiState(
                playingTracks = ids,
                mixingState = MixingState.MIXING,
                trackCount = newBeans.size,
            )
            // The cast throws if the presenter is not a MainPresenter; a null presenter leaves the
            // name empty.
            val name = (presenter as MainPresenter?)?.buildMixName(presenterState) ?: ""
            mixtureAudioInfo.mixName = name

            mixtureAudioInfo.mixDescription = newBeans.mapNotNull { it?.name }.joinToString("、")

            // A null bean or id becomes "", which toIntOrNull turns into null, and compareValues
            // sorts null first; ids {"12","3"} give "3-12" in numeric order, not "12-3" as a
            // string sort would.
            val mixIds: Set<String> = newBeans.map { bean -> bean?.audioId?.toString() ?: "" }.toSet()
            // Sorted track ids joined by "-" identify the mix
            val mixIdString = mixIds
                .sortedWith { first, second -> compareValues(first.toIntOrNull(), second.toIntOrNull()) }
                .joinToString("-") { it }
            mixtureAudioInfo.uniqueMixId = mixIdString

            val gson = Gson()
            val jsonString = gson.toJson(newMappings)
            mixtureAudioInfo.audioMappingString = jsonString ?: ""

            mixtureAudioInfo.isPlaying = true
        }

        val tvView = view.titleView
        tvView?.text = view.currentMixtureAudioInfo?.mixName

        view.savedMixtureAudioInfo = view.currentMixtureAudioInfo
        view.onAudioDelete?.invoke(audioMapping)

        val rv = view.audioSettingAdapter
        rv?.setItems(view.currentMixtureAudioInfo?.audioMapping)

        val audioSettingSaveBtn: TextView? = view.audioSettingSaveBtn
        val savePresenter = view.mainPresenter
        if (savePresenter != null) {
            // Here a null id becomes the string "null", unlike the "" used for the unique id
            // above.
            val currentUniqueIds: Set<String> = view.currentMixtureAudioInfo?.uniqueMixBeanList
                ?.map { bean -> (bean?.audioId).toString() }
                ?.toSet()
                ?: emptySet()
            // The label switches to the "already saved" text when containsMixForTracks accepts the
            // remaining track ids.
            if ((savePresenter as MainPresenter).containsMixForTracks(currentUniqueIds)) {
                audioSettingSaveBtn?.text = adapter.context?.getString(R.string.save_already)
            } else {
                audioSettingSaveBtn?.text = adapter.context?.getString(R.string.save)
            }
        } else {
            audioSettingSaveBtn?.text = adapter.context?.getString(R.string.save)
        }

        val audioSize = view.currentMixtureAudioInfo?.audioMapping?.size ?: 0
        // A null current mix also counts as zero, so the view hides in that case too.
        if (audioSize == 0) {
            view.hide()
            view.hasChanges = false
        }
    }
}
