/*
 * Keeps the scene mixture list in observable LiveData and wraps a mix-audio database model for
 * saving. saveAudioMixtureInfo only updates a record that already exists for the mixture's
 * uniqueMixId: it turns the audio mappings into JSON, stamps the collect time, and never inserts.
 * The companion reads the bundled encrypted asset as UTF-8 JSON and parses it into a
 * MixtureAudioInfo list, returning null when the content is empty or malformed.
 */
package com.fenritia.cloudsleep.main.scene

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import appcontext.AppContextHolder
import app.asset.AssetDecryptor
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tellalor.mvp.Destroyable
import com.fenritia.cloudsleep.database.audio.MixAudioInfoDatabase
import com.fenritia.cloudsleep.models.AudioMapping
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import java.lang.reflect.Type

class SceneModel : Destroyable {
    /**
     * A [MutableLiveData] list of audio mixture infos.
     * Observers will be notified when this data changes.
     */
    val sceneData = MutableLiveData<List<MixtureAudioInfo>>()

    val mixAudioInfoModel = MixAudioInfoDatabase.SimpleMixAudioInfoModel()

    /**
     * Nothing to release.
     */
    override fun destroy() {}

    /**
     * 保存指定的音频混合信息到数据库。
     *
     * 通过 uniqueMixId 在数据库中查询对应的记录，若找到则更新该记录。
     *
     * @param mixtureAudioInfo 需要保存的 [MixtureAudioInfo] 对象。
     */
    suspend fun saveAudioMixtureInfo(mixtureAudioInfo: MixtureAudioInfo) {
        // 通过 uniqueMixId 在数据库中查询（为空时使用空字符串）
        val dbAudio = mixAudioInfoModel.getByUniqueMixId(mixtureAudioInfo.uniqueMixId ?: "")
        // A missing record is only logged, so nothing is written and the passed info keeps its own
        // id.
        if (dbAudio == null) {
            Log.e("SceneModel", "No existing record found for uniqueMixId: ${mixtureAudioInfo.uniqueMixId}")
        } else {
            // The incoming object takes the stored id, so a caller holding it sees the database
            // identity after the call.
            mixtureAudioInfo.id = dbAudio.id
            val audioMapping: List<AudioMapping>? = mixtureAudioInfo.audioMapping
            val mappingJson = if (audioMapping == null) {
                Log.i("GsonUtil", "toJson list is null")
                null
            } else {
                Gson().toJson(audioMapping)
            }
            // A null mapping list is saved as an empty string, not as null.
            dbAudio.audioMappingString = mappingJson ?: ""
            dbAudio.collectTime = System.currentTimeMillis()

            // 使用 SimpleMixAudioInfoModel 更新数据库。
            mixAudioInfoModel.updateMixtureAudio(dbAudio)
        }
    }

    companion object {
        /**
         * 读取JSON数据并解析为混合音频信息对象。
         *
         * @return 混合音频信息对象列表。如果内容为空或解析错误，返回null。
         */
        fun readDataFromAssets(): List<MixtureAudioInfo>? {
            val rawData = AssetDecryptor.readEncryptedAsset(
                AppContextHolder.appContext as Context,
                "mix_audio_info.json"
            )
            val jsonData = String(rawData, Charsets.UTF_8)

            val type: Type = object : TypeToken<List<MixtureAudioInfo>>() {}.type

            return if (TextUtils.isEmpty(jsonData))
                null
            else try {
                // Only JsonSyntaxException is caught here, so an exception from reading or
                // decrypting the asset still reaches the caller.
                Gson().fromJson(jsonData, type)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }
    }
}
