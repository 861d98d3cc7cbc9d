/*
 * Holds the current reminder settings in LiveData and reads the saved copy back from MMKV as JSON.
 */
package app.solmezo

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tellalor.mvp.Destroyable
import com.fenritia.cloudsleep.models.SolmeZoBean
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import appcontext.AppContextHolder

/**
 * 睡眠提醒数据模型
 */
class ReminderModel : Destroyable {
    /**
     * Construction needs AppContextHolder.instance set, otherwise the !! throws.
     */
    private val context = AppContextHolder.instance!!

    // 用于存储和更新提醒数据的LiveData
    val reminderLiveData = MutableLiveData<SolmeZoBean>()

    /**
     * Returns a default bean for an empty or missing value, for malformed JSON, or for JSON that
     * parses to null. It leaves reminderLiveData untouched.
     */
    fun loadReminder(): SolmeZoBean {
        val json = ViewEffectsHelper.defaultMMKV.decodeString("sleep_reminder_settings", "") ?: ""
        return if (json.isNotEmpty()) {
            try {
                var bean: SolmeZoBean? = null
                try {
                    bean = Gson().fromJson(json, SolmeZoBean::class.java)
                } catch (e: JsonSyntaxException) {
                    Log.i("GsonUtil", "--------------- 解析json异常: $e")
                }
                bean ?: SolmeZoBean()
            } catch (e: Exception) {
                SolmeZoBean()
            }
        } else {
            SolmeZoBean()
        }
    }

    override fun destroy() {

    }
}
