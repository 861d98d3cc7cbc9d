/*
 * Drives scene playback through a shared audio view model. It compares a mixture's audio ids with
 * the tracks already loaded, attaches the matching audio beans to each mixture, adds and starts
 * tracks at their mixture volumes, and pushes only volume changes larger than 0.01 back into the
 * view model. It can also reload a mixture from the assets by its unique id and store it through
 * the model. The view model is set from outside. While it is null, hasSameAudioIds returns false
 * and the other playback methods change nothing. Running execute first cancels and resets the
 * shared countdown.
 */
package com.fenritia.cloudsleep.main.scene

import com.tellalor.mvp.Action
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.service.SharedAudioViewModel
import com.fenritia.cloudsleep.utils.CountdownManager
import kotlin.math.abs

class ScenePresenter : BasePresenter<Marker, SceneModel>(), Action {
    var viewModel: SharedAudioViewModel? = null

    override fun execute() {
        // The running countdown job is cancelled before the countdown state is reset, and only
        // then does the base execute run.
        CountdownManager.countdownJob?.cancel()
        CountdownManager.reset()
        super.execute()
    }

    override fun createModel(): SceneModel = SceneModel()
    
    fun hasSameAudioIds(info: MixtureAudioInfo?): Boolean {
        val currentAudioIds = viewModel?.tracksFlow?.value?.map { it.audioId.toString() }?.toSet() ?: emptySet()
        val targetAudioIds = info?.audioMapping?.map { it.audioId.toString() }?.toSet() ?: emptySet()
        // If either side is empty the result is false, so two empty mixtures never count as the
        // same. The sets ignore order and duplicates, so tracks 3, 5, 5 match a mapping of 5, 3.
        return currentAudioIds.isNotEmpty() && targetAudioIds.isNotEmpty() && currentAudioIds == targetAudioIds
    }

    fun applyMixtureVolumes(info: MixtureAudioInfo?) {
        val volumeMap = info?.audioMapping?.associateBy { it.audioId }
        info?.uniqueMixBeanList?.forEach { item ->
            val id = item?.audioId
            if (viewModel != null) {
                // A track whose id has no mapped volume is added at 0.5.
                var volume : Float = 0.5f
                if (volumeMap != null && volumeMap[id] != null && volumeMap[id]?.volume != null){
                    volume = volumeMap[id]?.volume?.toFloat() ?: 0.5f
                }
                viewModel?.addTrack(volume, id.toString(), item?.appUri ?: "")
            }
        }
        viewModel?.playAll()
    }

    fun linkUniqueBeans(infos: List<MixtureAudioInfo>?, beans:  List<AudioItemBean>?){
        val bMap = beans?.associateBy { it.audioId } ?: mapOf()
        infos?.forEach { info ->
            info.uniqueMixBeanList = info.audioMapping.mapNotNull { m -> bMap[m.audioId] }.toMutableList()
        }
    }

    suspend fun restoreTargetMixtureInfo(info: MixtureAudioInfo) : MixtureAudioInfo? {
        val target = SceneModel.readDataFromAssets()?.firstOrNull {
            it.uniqueMixId == info.uniqueMixId}
        target?.let {
            model.saveAudioMixtureInfo(it)
        }
        return target
    }

    fun syncMixtureVolumes(info: MixtureAudioInfo) {
        val currentVolumes = viewModel?.trackVolumesFlow?.value ?: return
        info.audioMapping.forEach { mapping ->
            val sceneVolume = mapping.volume?.toFloatOrNull() ?: 0.5f
            val audioId = mapping.audioId.toString()
            val currentVolume = currentVolumes[audioId]
            
            // 仅在音量实质性改变时才同步
            if (currentVolume == null || abs(currentVolume - sceneVolume) > 0.01f) {
                viewModel?.setTrackVolume(audioId, sceneVolume)
            }
        }
    }
}
