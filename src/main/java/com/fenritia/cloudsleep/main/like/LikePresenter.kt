package com.fenritia.cloudsleep.main.like

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import appcontext.AppContextHolder
import app.asset.AssetDecryptor
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioMapping
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import launcher.CoroutineLauncher
import java.lang.reflect.Type

class LikePresenter : BasePresenter<Marker, LikeModel>() {
    override fun createModel(): LikeModel = LikeModel()

    /**
     * 加载收藏夹数据。
     *
     * 逻辑逐步说明：
     * - 若数据已保存到数据库，则从数据库加载收藏混音
     * - 否则读取原始的混音列表数据，初始化映射字符串、收藏时间与来源，并记录官方混音数量与基线时间
     * - 将分配来源并排序后的列表作为 LiveData 的值，通知所有观察者（例如 UI）数据已更新，再保存到数据库
     */
    @Suppress("DEPRECATION")
    fun getLikesData(): MutableLiveData<List<MixAudio>> {
        // If the flag is set, the returned LiveData is filled later by the coroutine, so callers
        // receive it before the database load finishes.
        val likeModel = model as LikeModel
        val likesLiveData = likeModel.likesData
        val isSavedMixAudioToDatabase =
            ViewEffectsHelper.defaultMMKV.decodeBool("key_is_saved_mix_audio_to_database", false)
        if (isSavedMixAudioToDatabase) {
            // 从数据库加载收藏的音频
            CoroutineLauncher.launch {
                likeModel.getLikesData()
            }
        } else {
            // 从本地文件读取原始的收藏混音列表数据
            val list: List<MixAudio>?
            val rawData = AssetDecryptor.readEncryptedAsset(
                AppContextHolder.appContext as Context,
                "mix_audio_info.json"
            )
            val jsonData = String(rawData, Charsets.UTF_8)

            val type: Type = object : TypeToken<List<MixAudio>>() {
            }.type
            // Empty asset text or malformed JSON gives null; then likesLiveData is left unchanged
            // and nothing is saved, but the same LiveData is still returned.
            list = if (TextUtils.isEmpty(jsonData)) null else try {
                Gson().fromJson(jsonData, type)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }

            if (list != null) {
                // 更新映射字符串、收藏时间与来源。
                val createTime = System.currentTimeMillis()
                for ((i, collectMixture) in list.withIndex()) {
                    val audioMapping: List<AudioMapping>? = collectMixture.audioMapping
                    val mappingJson = if (audioMapping == null) {
                        Log.i("GsonUtil", "toJson list is null")
                        null
                    } else {
                        Gson().toJson(audioMapping)
                    }
                    // A null mapping is stored as an empty string, never as null.
                    collectMixture.audioMappingString = mappingJson ?: ""
                    // Adding the index gives each entry a distinct, increasing time. For example,
                    // three entries at 1000 get 1000, 1001 and 1002, so newest-first sorting puts
                    // the last asset entry on top.
                    collectMixture.collectTime = createTime + i
                    collectMixture.origin = MixAudioOrigin.SCENE // 初始化所有数据为 SCENE，后续在 assignOrigins 中处理。
                }

                // 计算并设置官方混音音频的数量和基线时间
                val officialCount = OfficialMixAudioCache.officialMixAudioCount
                // An empty list leaves the cached count and baseline untouched. Otherwise the
                // baseline is createTime + size - 1, so every entry here passes the time check in
                // assignOrigins.
                if (list.isNotEmpty()) {
                    // 更新官方混音音频数量为列表大小。
                    OfficialMixAudioCache.officialMixAudioCount = list.size

                    // 设置基线时间为当前最大collectTime。
                    OfficialMixAudioCache.officialMixAudioBaseline =
                        list.maxBy { collectMixture -> collectMixture.collectTime }.collectTime

                    // 重新标记来源
                    list.forEach { mixAudio ->
                        mixAudio.origin = MixAudioOrigin.SCENE
                    }

                    // 持久化到 MMKV
                    ViewEffectsHelper.defaultMMKV.encode(
                        "key_official_mix_audio_count",
                        OfficialMixAudioCache.officialMixAudioCount
                    )
                    ViewEffectsHelper.defaultMMKV.encode(
                        "key_official_mix_audio_baseline",
                        OfficialMixAudioCache.officialMixAudioBaseline
                    )
                }

                // 分配来源并排序
                val singletonMixAudioList =
                    OfficialMixAudioCache.assignOrigins(list)

                // 使用处理后的数据更新 likesLiveData
                likesLiveData.value = singletonMixAudioList

                // This saves the unsorted list in asset order. assignOrigins changed origin on
                // these same objects, so the saved entries carry their assigned origins. The
                // LiveData value above is set directly, so this branch must run on the main
                // thread.
                CoroutineLauncher.launch {
                    likeModel.saveOfficialMixAudios(list)
                }
            }
        }

        return likesLiveData
    }

    /**
     * Saves a new [MixAudio] to the database.
     *
     */
    fun createMixtureAudio(createdLikeMixAudio: MixAudio) {
        CoroutineLauncher.launch {
            (model as LikeModel).createMixtureAudio(createdLikeMixAudio)
        }
    }

    /**
     * Updates an existing [MixAudio] in the database.
     *
     */
    fun updateMixtureAudio(updatedLikeMixAudio: MixAudio) {
        CoroutineLauncher.launch {
            (model as LikeModel).updateMixtureAudio(updatedLikeMixAudio)
        }
    }

    /**
     * 删除指定的 [MixAudio]。
     *
     * @param audioToDelete 要删除的 [MixAudio]。
     * @return [Boolean] 表示删除是否成功。
     */
    suspend fun deleteMixtureAudio(audioToDelete: MixAudio): Boolean {
        val likeModel = model as LikeModel
        // The result is only logged and returned; callers decide what to do on failure.
        val success = likeModel.deleteMixtureAudio(audioToDelete)
        if (success) {
            // 删除成功，可以添加额外的成功处理逻辑
            Log.d("LikePresenter", "Successfully deleted MixAudio: ${audioToDelete.mixName}")
        } else {
            // 删除失败，可以添加额外的失败处理逻辑
            Log.e("LikePresenter", "Failed to delete MixAudio: ${audioToDelete.mixName}")
        }
        return success
    }

    /**
     * 填充 [mixAudioList] 中每个 [MixAudio] 的 [MixAudio.uniqueMixBeanList]，
     * 使用提供的 [mixBeanList] 列表中的 [AudioItemBean]。
     *
     * @param mixBeanList 用于填充 mixAudioList 中 uniqueMixBeanList 的 [AudioItemBean] 列表。
     * @param mixAudioList 需要填充 uniqueMixBeanList 的 [MixAudio] 列表。
     */
    fun fillUniqueMixBeanLists(
        mixBeanList: List<AudioItemBean>?,
        mixAudioList: List<MixAudio>,
    ) {
        // An id like "3-7-12" gives [3, 7, 12]. toInt throws on an empty or non-numeric part.
        // The result keeps the id order; ids that have no bean, or all ids when mixBeanList is
        // null, are left out. Duplicate bean ids keep the last bean.
        mixAudioList.forEach { mixAudio ->
            val audioIds = mixAudio.uniqueMixId.split('-').map { it.toInt() }

            // 使用 associateBy 将 mixBeanList 转换为 Map<Int, AudioItemBean>
            // 只有当 mixBeanList 非空时才进行转换，否则直接返回 null
            val mixBeanMap =
                mixBeanList?.associateBy { audioBean -> audioBean.audioId }

            // 根据 audioIds 从 mixBeanMap 中获取对应的 AudioItemBean，如果不存在则返回 null
            mixAudio.uniqueMixBeanList =
                audioIds.mapNotNull { audioId -> mixBeanMap?.get(audioId) }
        }
    }

    /**
     * 根据 [tracksSet] 生成的混音 ID 更新 [mixtureAudioInfoList] 中每个 [MixAudio] 的播放状态。
     * 如果 [MixAudio] 的 uniqueMixId 与该 ID 匹配，则将其 [MixAudio.isPlaying] 设置为 [isPlaying]，否则设置为 false。
     *
     * @param mixtureAudioInfoList 需要更新播放状态的 [MixAudio] 列表。
     * @param isPlaying 要设置的播放状态。
     * @param tracksSet 播放的音轨集合。
     */
    fun updatePlayingState(
        mixtureAudioInfoList: List<MixAudio>,
        isPlaying: Boolean,
        tracksSet: Set<String>,
    ) {
        // Builds the same "3-7-12" form, in ascending order, that fillUniqueMixBeanLists
        // parses. An empty set gives "". Only an exact string match receives isPlaying; every
        // other entry is set to false.
        val uniqueMixId = tracksSet.sortedBy { it.toInt() }
            .joinToString("-")
        mixtureAudioInfoList.forEach { mixAudio ->
            mixAudio.isPlaying = if (mixAudio.uniqueMixId == uniqueMixId) {
                isPlaying
            } else {
                false
            }
        }
    }

    /**
     * 根据提供的查询字符串过滤 [MixAudio] 列表。
     *
     * @param query 用于过滤 [MixAudio] 列表的查询字符串。
     * @param originalData 原始的 [MixAudio] 列表。
     * @return 过滤并排序后的 [MixAudio] 列表。
     */
    fun searchMixAudios(query: String, originalData: List<MixAudio>): List<MixAudio> {
        // A blank query returns everything. Otherwise the trimmed query is matched
        // case-insensitively as a substring. Both paths return a new list, newest collectTime
        // first.
        if (query.isBlank()) {
            return originalData.sortedByDescending { it.collectTime }
        }
        return originalData.filter { mixAudio ->
            mixAudio.mixName.contains(query.trim(), ignoreCase = true)
        }.sortedByDescending { it.collectTime }
    }
}
