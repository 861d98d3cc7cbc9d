package com.fenritia.cloudsleep.solmezo

import android.content.Context
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import org.json.JSONObject

/** The bedtime reminder's time as the sleep monitor reads it: whether it is on, and its minute of the day. */
object SolmeZoStore {
    class Config(val wakeEnabled: Boolean, val wakeMinutes: Int)

    fun load(context: Context): Config {
        val json = runCatching {
            JSONObject(ViewEffectsHelper.defaultMMKV.decodeString("sleep_reminder_settings", "").orEmpty())
        }.getOrNull()
        val enabled = ViewEffectsHelper.getBooleanSetting("key_is_sleep_reminder_open", false)
        return if (json == null) Config(false, -1)
        else Config(enabled, json.optInt("hour") * 60 + json.optInt("minute"))
    }
}
