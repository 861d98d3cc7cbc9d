/*
 * Checks that the mix audio cache DAO holds one cached page per owner: the raw JSON, a next cursor
 * and a hasMore flag. It runs for both the official owner and the guest owner. Upsert with an
 * existing id rewrites that row, and the delete by owner touches only that owner's page.
 */
package com.fenritia.cloudsleep.database

import app.database.DatabaseManager
import com.fenritia.cloudsleep.database.audio.MixAudioCacheDatabase.MixAudioCache
import com.fenritia.cloudsleep.database.audio.MixAudioDatabaseKt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class MixAudioCacheTest : DatabaseTestSupport() {

    @Test
    fun pagesAreCachedPerOwner() = runBlocking {
        val dao = DatabaseManager.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS).mixAudioCacheDao()
        val official = MixAudioDatabaseKt.OFFICIAL_OWNER_USER_ID
        val guest = MixAudioDatabaseKt.GUEST_OWNER_USER_ID
        dao.insert(MixAudioCache(official, "[1]", 1L, "c1", true, 20))
        dao.insert(MixAudioCache(guest, "[2]", 1L, null, false, 20))

        val page = dao.getByOwnerUserId(official)!!
        assertEquals("c1", page.nextCursor)
        // The id is set by hand so that upsert updates the stored row, which it confirms by
        // returning that same id.
        val next = page.copy(rawJson = "[1,3]", nextCursor = null, hasMore = false).apply { id = page.id }
        assertEquals(page.id, dao.upsert(next))
        val reread = dao.getByOwnerUserId(official)!!
        assertEquals("[1,3]", reread.rawJson)
        assertNull(reread.nextCursor)
        assertFalse(reread.hasMore)

        // Deleting the guest's page removes exactly one row and leaves only the official page.
        assertEquals(1, dao.deleteByOwnerUserId(guest))
        assertEquals(listOf(official), dao.getAll().map { it.ownerUserId })
    }
}
