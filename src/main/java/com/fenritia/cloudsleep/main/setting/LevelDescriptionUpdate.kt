/*
 * Uses the same hour thresholds as LevelAvatarUpdate but publishes the level's title string
 * through optionLiveData, so avatar and title agree for one total.
 */
package com.fenritia.cloudsleep.main.setting

internal class LevelDescriptionUpdate(private val model: SettingModel) {
    suspend fun update() {
        val totalSeconds = model.recordModel.getTotalSoundingTime()
        // Floating division keeps the fraction: 35999 seconds is about 9.9997 hours and still
        // level 1.
        val totalHours = totalSeconds / 3600.0
        
        // 按小时打怪升级
        val level = when {
            totalHours >= 1500 -> 8   // 云梦传说者
            totalHours >= 700 -> 7    // 星辰守梦人
            totalHours >= 400 -> 6    // 幻境引路人
            totalHours >= 200 -> 5    // 夜空守望者
            totalHours >= 80 -> 4     // 梦境编织者
            totalHours >= 30 -> 3     // 星空聆听者
            totalHours >= 10 -> 2     // 轻梦初醒者
            else -> 1                 // 发芽小云朵
        }

        val levelDesc = when (level) {
            2 -> "轻梦初醒者"
            3 -> "星空聆听者"
            4 -> "梦境编织者"
            5 -> "夜空守望者"
            6 -> "幻境引路人"
            7 -> "星辰守梦人"
            8 -> "云梦传说者"
            else -> "发芽小云朵"
        }
        // As with the avatar update, this assignment must run on the main thread.
        model.optionLiveData.value = levelDesc
    }
}
