/*
 * Checks that UserInfoLocalModel caches one profile row per user id. A repeat save of the same
 * user updates that row, and a blank id looks up the most recently written profile.
 */
package com.fenritia.cloudsleep.database

import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.profile.UserInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UserInfoCacheTest : DatabaseTestSupport() {

    private fun user(id: String, name: String) =
        UserInfo(id, name, "138", 10, 2, 1, "Lv1", 1, "2000-01-01", "Beijing", false)

    @Test
    fun profileIsCachedPerUserAndFoundByIdOrAsLatest() = runBlocking {
        val model = UserInfoLocalModel()
        val firstId = model.saveOrUpdate(user("u1", "Ann")).getOrThrow()
        model.saveOrUpdate(user("u2", "Bob")).getOrThrow()
        // A second save of the same user keeps its row.
        assertEquals(firstId, model.saveOrUpdate(user("u1", "Anna")).getOrThrow())

        assertEquals("Anna", model.getByUserId("u1")!!.userName)
        // A blank id returns the latest-written profile: Anna after her second save, then Bob
        // after his dataSynced update below.
        assertEquals("Anna", model.getByUserId("")!!.userName)
        assertEquals(1, model.updateDataSynced("u2", true).getOrThrow())
        assertTrue(model.getByUserId("u2")!!.dataSynced)
        assertEquals("Bob", model.getByUserId(" ")!!.userName)

        assertEquals(1, model.deleteByUserId("u2").getOrThrow())
        assertNull(model.getByUserId("u2"))
        // A blank user id is refused on save and comes back as a failed Result, not an exception.
        assertTrue(model.saveOrUpdate(user(" ", "Nobody")).isFailure)
    }
}
