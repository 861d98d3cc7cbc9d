/*
 * Exercises SimpleMixAudioModel against the app database: custom mixes are saved, observed through
 * LiveData, updated and deleted, all keyed by uniqueMixId. The second test shows that
 * deleteMixtureAudio reports true only when exactly one row goes. In the duplicate case it still
 * removes every matching row but reports false.
 */
package com.fenritia.cloudsleep.database

import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.database.audio.SimpleMixAudioModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FavouriteMixesTest : DatabaseTestSupport() {

    /**
     * The description holds a blank entry between two separators, and the mapping JSON keeps the
     * volume as a string.
     */
    private fun mix(uniqueMixId: String, collectTime: Long = 1L) =
        MixAudio("Rain", "rain、 、wind", "[{\"audioId\":3,\"volume\":\"0.4\"}]", uniqueMixId, collectTime, MixAudioOrigin.CUSTOM)

    @Test
    fun favouritesAreStoredObservedUpdatedAndDeleted() = runBlocking {
        val model = SimpleMixAudioModel()
        val live = model.getAllMixtureAudiosLive()
        // The first emission is awaited before any insert, so the later wait for three rows sees
        // the inserts arrive.
        assertTrue(live.awaitValue { true }.isEmpty())

        val saved = model.createMixtureAudio(mix("u1"))!!
        assertNotEquals(0L, saved.id)
        assertEquals(MixAudioOrigin.CUSTOM, saved.origin)
        // mixDescriptionList splits the description and drops the blank part, which leaves two
        // entries.
        assertEquals(listOf("rain", "wind"), saved.mixDescriptionList)
        assertEquals("0.4", saved.audioMapping.single().volume)
        assertEquals(2, model.createAllMixtureAudios(listOf(mix("u2"), mix("u3"))).getOrThrow().size)
        // The live list comes back in insertion order.
        assertEquals(listOf("u1", "u2", "u3"), live.awaitValue { it.size == 3 }.map { it.uniqueMixId })

        saved.collectTime = 99L
        assertEquals(1, model.updateMixtureAudio(saved).getOrThrow())
        assertEquals(99L, model.getByUniqueMixId("u1")!!.collectTime)

        // The delete matches by uniqueMixId: a freshly built mix with no stored id still removes
        // the saved u2.
        assertTrue(model.deleteMixtureAudio(mix("u2")))
        assertNull(model.getByUniqueMixId("u2"))
        assertEquals(listOf("u1", "u3"), model.getAllMixtureAudios()!!.map { it.uniqueMixId })
    }

    @Test
    fun deleteCountsAsDoneOnlyWhenExactlyOneRowGoes() = runBlocking {
        val model = SimpleMixAudioModel()
        assertFalse(model.deleteMixtureAudio(mix("absent")))
        // Two rows with the same uniqueMixId are both stored; the delete below removes both yet
        // returns false.
        model.createAllMixtureAudios(listOf(mix("twice"), mix("twice")))
        assertFalse(model.deleteMixtureAudio(mix("twice")))
        assertTrue(model.getAllMixtureAudios()!!.isEmpty())
    }
}
