package com.fenritia.cloudsleep.models

/**
 * Data class representing sleep reminder settings
 */
data class SolmeZoBean(
    var hour: Int = 22,
    var minute: Int = 0,
    var selectedDays: Set<Int> = setOf(0, 1, 2, 3, 4, 5, 6),
    var notificationId: Int = 1001
) {
    /**
     * Get formatted time string (HH:mm)
     */
    fun getTimeString(): String {
        // isValidTime() is not checked here, so hour 25 and minute 5 print "25:05". Uses
        // default-locale formatting.
        return String.format("%02d:%02d", hour, minute)
    }
    
    /**
     * Check if any days are selected for reminders
     */
    fun hasSelectedDays(): Boolean = selectedDays.isNotEmpty()
    
    /**
     * Check if the time is valid
     */
    fun isValidTime(): Boolean = hour in 0..23 && minute in 0..59
}
