/*
 * Holds the main page's liked mixes in a LikeViewState model and offers helpers that work on it. A
 * mix is keyed by its track IDs sorted numerically and joined with "-". buildMixName and
 * containsMixForTracks compare that key with each item's uniqueMixId. createMixAudio turns editor
 * info into a MixAudio, and nextCustomSequence picks the next free number for generated names. The
 * repository, like manager and view-model fields start null and are not assigned here, so every
 * use goes through safe calls.
 */
package com.fenritia.cloudsleep.main

import android.util.Log
import com.google.gson.Gson
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Destroyable
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.main.like.LikePresenter
import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.service.SharedAudioViewModel
import com.fenritia.cloudsleep.service.SoundsAudioUiState
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import com.fenritia.cloudsleep.utils.ViewEffectsHelper.Companion.defaultMMKV
import app.mvp.contract.MvpPresenterContract
import app.mvp.contract.MvpViewContract
import kotlin.math.max
import kotlin.text.Regex

class MainPresenter : BasePresenter<MvpPresenterContract, Destroyable>(), MvpPresenterContract, MvpViewContract {
    companion object {
        /**
         * Matches a name made of the mix prefix followed only by digits and captures the number;
         * "混音12" gives 12, while a name with any trailing text does not match.
         */
        val mixNamePattern = Regex("^混音(\\d+)$")
    }

    // 音频仓库
    var soundsRepository: SoundsPresenter? = null
    // 音频管理器
    var likeManager: LikePresenter? = null
    // 音频播放ViewModel
    var soundsViewModel: SoundsSharedAudioViewModel? = null
    // 共享ViewModel
    var sharedAudioViewModel: SharedAudioViewModel? = null

    /**
     * The casts to LikeViewState in the methods below rely on this being the model.
     */
    override fun createModel(): Destroyable {
        return LikeViewState()
    }

    // 将MixtureAudioInfo转换为MixAudio
    fun createMixAudio(
        data: MixtureAudioInfo?,
        customName: String
    ): MixAudio {
        // 优先使用传入的customName参数，如果为空则使用data中的名称
        val mixAudioName = if (customName.isNotEmpty()) customName else data?.mixName ?: ""

        // 获取轨道名称列表：尝试从uniqueMixBeanList中获取名称
        var trackNames: List<String>? =
            data?.uniqueMixBeanList?.mapNotNull { it?.name }?.filter { it.isNotEmpty() }

        // 如果名称列表为空，按audioId从音频仓库查找名称
        if (trackNames != null && trackNames.isEmpty()) {
            // This fallback runs only when every bean name is null or empty; a null
            // uniqueMixBeanList leaves trackNames null and the description empty.
            trackNames = data?.uniqueMixBeanList?.mapNotNull { bean ->
                bean?.let { soundsRepository?.findAudioItem(it.audioId)?.name }
            }
        }

        // 拼接混音描述
        val mixDescription = trackNames?.joinToString("、") ?: ""

        Log.d("MainPresenter", "convertToMixAudio - trackNames: $trackNames")
        Log.d("MainPresenter", "convertToMixAudio - mixDescription: '$mixDescription'")
        Log.d("MainPresenter", "convertToMixAudio - uniqueMixBeanList size: ${data?.uniqueMixBeanList?.size}")

        val audioMapping = data?.audioMapping
        // A null mapping is stored as an empty string in the entity's serialized field.
        val audioMappingJson = if (audioMapping == null) {
            Log.i("GsonUtil", "toJson list is null")
            null
        } else {
            Gson().toJson(audioMapping)
        }
        val audioMappingStr = audioMappingJson ?: ""

        val mixAudio = MixAudio(
            mixAudioName,
            mixDescription,
            audioMappingStr,
            data?.uniqueMixId ?: "",
            System.currentTimeMillis()
        )

        // Besides the JSON string, the mapping object itself is also set on the entity when
        // present.
        data.let { it?.audioMapping?.let { it1 -> mixAudio.audioMapping = it1 } }

        // 设置播放状态
        mixAudio.isPlaying = false
        Log.d("MainPresenter", "convertToMixAudio - created MixAudio with mixDescription: '${mixAudio.mixDescription}'")
        return mixAudio
    }

    // 返回下一个自定义混音编号，不与现有“混音X”及已存储的编号重复
    fun nextCustomSequence(): Int {
        // Example: items named "混音3", "混音7" and one with another name give [3, 7] and a max of 7;
        // with a stored sequence of 5 the result is 8.
        val existing = (model as LikeViewState).items?.mapNotNull { item: MixAudio ->
            val m = item.mixName
            if (m.isNullOrBlank()) null else mixNamePattern.find(m)?.groupValues?.getOrNull(1)?.toIntOrNull()
        }
        val maxExisting = existing?.maxOrNull() ?: 0
        val stored = defaultMMKV.decodeInt("key_custom_mix_sequence")
        return max(maxExisting, stored) + 1
    }

    /**
     * Picks a display name in priority order: the name of a liked mix matching the playing-track
     * key; for one track, its repository name or a fixed unknown-audio label; for several, a
     * track-count label; otherwise the last stored title, with a fixed default. Non-numeric IDs
     * sort as 0.
     */
    fun buildMixName(uiState: SoundsAudioUiState): String {
        // 构建混音名称
        var mixAudioId = uiState.playingTracks.sortedBy { it.toIntOrNull() ?: 0 }.joinToString("-") { it }

        // 如果model中已有相同组合，则使用其名称
        val existingMix = (model as LikeViewState).items?.find {
            it.uniqueMixId == mixAudioId
        }
        val previewMixName =
            if (existingMix != null) existingMix.mixName
            else if (uiState.trackCount == 1) uiState.playingTracks.first().toIntOrNull()?.let {
                soundsRepository?.findAudioItem(it)?.name
            } ?: "未知音频"
            else if (uiState.trackCount > 1) "${uiState.trackCount}个声音"
            else defaultMMKV.decodeString(
                "key_last_play_audio_title", "🌧️ 雨夜静谧"
            ) ?: "🌧️ 雨夜静谧"

        // 正在播放时记录最近播放的名称
        if (!previewMixName.isNullOrEmpty() && uiState.isPlaying) {
            // The title is stored only while playing, so a paused preview never replaces the last
            // played title.
            defaultMMKV.encode(
                "key_last_play_audio_title",
                previewMixName
            )
        }
        // orEmpty covers a matched mix whose name is null.
        return previewMixName.orEmpty()
    }

    // 根据重组的id判断是否已有相应的组合
    fun containsMixForTracks(playTracks: Set<String>): Boolean {
        // Sorting makes the key independent of set order: {"12", "3"} becomes "3-12", not "12-3",
        // as it would be with string sorting.
        val mixAudioId = playTracks.sortedBy { it.toIntOrNull() ?: 0 }.joinToString("-") { it }
        return (model as LikeViewState).items?.any {
            it.uniqueMixId == mixAudioId
        } ?: false
    }
}
