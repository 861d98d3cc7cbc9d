/*
 * Wipes local user state after an account deletion. On the IO dispatcher it empties every table of
 * the app database, then removes a fixed list of UserSession keys, then removes the track-id and
 * track-volume keys stored separately for each play group.
 */
package com.fenritia.cloudsleep.profile

import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.utils.UserSession
import app.database.DatabaseManager as DatabaseProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This is an extension on DeleteAccountModel so the presenter can call it as
 * model.clearLocalUserData(). It does not use any state of the model itself.
 */
internal suspend fun DeleteAccountModel.clearLocalUserData() {
    withContext(Dispatchers.IO) {
        // Tables are cleared before any key is removed. If clearAllTables throws, none of the keys
        // below are touched and the exception reaches the caller.
        DatabaseProvider.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS).clearAllTables()
        val keysToRemove = listOf(
            "key_auth_token", "key_auth_user_id", "key_last_login_phone",
            "key_membership_entitlement_json", "key_membership_entitlement_owner",
            "key_pending_wechat_pay_app_id", "key_pending_wechat_pay_order_id",
            "key_pending_alipay_pay_order_id", "key_pending_wechat_login_state",
            "key_pending_wechat_login_expires_at", "key_wechat_bind_token",
            "key_wechat_bind_token_expires_at", "key_pending_wechat_login_result",
            "key_pending_wechat_login_result_err_code", "key_pending_wechat_login_result_err_str",
            "key_pending_wechat_login_result_code", "key_pending_wechat_login_result_state",
            "key_pending_wechat_login_result_failure_code", "key_current_selected_scene",
            "key_last_play_track_ids", "key_last_play_audio_title", "key_widget_audio_title",
            "key_last_active_group", "key_is_auto_play_audio",
            "key_is_request_notification_permission", "sleep_reminder_settings",
            "key_is_sleep_reminder_open", "key_official_mix_audio_count",
            "key_official_mix_audio_baseline", "key_custom_mix_sequence",
            "key_is_swipe_change_scene_tip_showed", "key_is_saved_mix_audio_to_database",
            "key_is_saved_mix_audio_info_to_database", "key_last_mix_audio_info_version",
            "key_last_mix_audio_version", "countdown_total_millis", "countdown_type",
            "key_widget_random_message", "key_widget_random_message_date"
        )
        // Keys are removed one at a time, in list order.
        keysToRemove.forEach { UserSession.remove(it) }
        // Track ids and volumes are also saved per group, for example
        // "key_last_play_track_ids_SCENE", so those keys are built here rather than listed. Only
        // the SCENE and SOUNDS groups are covered.
        listOf("SCENE", "SOUNDS").forEach { groupType ->
            UserSession.remove("key_last_play_track_ids_$groupType")
            UserSession.remove("key_last_play_track_volumes_$groupType")
        }
    }
}
