/*
 * Turns the total sounding time into a days, hours and minutes phrase and publishes it through
 * timesLiveData.
 */
package com.fenritia.cloudsleep.main.setting

internal class TotalSoundingTimeUpdate(private val model: SettingModel) {
    suspend fun update() {
        val totalSeconds = model.recordModel.getTotalSoundingTime()
        
        // 转成分钟，如果有零头秒，向上取整凑成分钟
        val totalMinutes = if (totalSeconds < 60) 1L else (totalSeconds + 59) / 60
        
        // Example: 3661 seconds rounds up to 62 minutes, giving 0 days, 1 hour and 2 minutes, so
        // only the hour and minute parts appear.
        val days = totalMinutes / 1440
        val hours = (totalMinutes % 1440) / 60
        val minutes = totalMinutes % 60

        val parts = mutableListOf<String>()
        if (days > 0) parts.add("$days 天")
        if (hours > 0) parts.add("$hours 小时")
        if (minutes > 0) parts.add("$minutes 分钟")

        val timeStr = if (parts.isEmpty()) "1 分钟" else parts.joinToString(" ")
        model.timesLiveData.value = "云朵陪你听了 $timeStr，愿梦安稳"
    }
}
