/*
 * Checks that SoundingTimeRecordModel keeps one running total in a single row. It starts at 0, the
 * first save sets it to 300 and the next adds 60, so it reads 360.
 */
package com.fenritia.cloudsleep.database

import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ListeningTimeTest : DatabaseTestSupport() {

    @Test
    fun firstSaveStartsTheTotalAndLaterSavesAddToIt() = runBlocking {
        val model = SoundingTimeRecordModel()
        model.initDatabase()
        assertEquals(0L, model.getTotalSoundingTime())

        model.saveOrUpdateTotalSoundingTime(300).getOrThrow()
        model.saveOrUpdateTotalSoundingTime(60).getOrThrow()

        // A new model instance reads the total from the database, so the 360 cannot come from the
        // first instance's memory.
        assertEquals(360L, SoundingTimeRecordModel().getTotalSoundingTime())
        assertEquals(1, model.repository.getAll().size)
    }
}
