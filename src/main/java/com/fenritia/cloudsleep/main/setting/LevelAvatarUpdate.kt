/*
 * Buckets the total sounding time, in hours, into levels 1 to 8 and publishes the matching avatar
 * mipmap id through resultLiveData.
 */
package com.fenritia.cloudsleep.main.setting

import com.fenritia.cloudsleep.R

internal class LevelAvatarUpdate(private val model: SettingModel) {
    suspend fun update() {
        val totalSeconds = model.recordModel.getTotalSoundingTime()
        val totalHours = totalSeconds / 3600.0
        // Checked from highest down, so each threshold is a lower bound: 45 hours passes 30 but
        // not 80, giving level 3.
        val level = when {
            totalHours >= 1500 -> 8
            totalHours >= 700 -> 7
            totalHours >= 400 -> 6
            totalHours >= 200 -> 5
            totalHours >= 80 -> 4
            totalHours >= 30 -> 3
            totalHours >= 10 -> 2
            else -> 1
        }
        val avatarRes = when (level) {
            2 -> R.mipmap.level_avatar_2
            3 -> R.mipmap.level_avatar_3
            4 -> R.mipmap.level_avatar_4
            5 -> R.mipmap.level_avatar_5
            6 -> R.mipmap.level_avatar_6
            7 -> R.mipmap.level_avatar_7
            8 -> R.mipmap.level_avatar_8
            else -> R.mipmap.level_avatar_1
        }
        // Setting a LiveData value must happen on the main thread.
        model.resultLiveData.value = avatarRes
    }
}
