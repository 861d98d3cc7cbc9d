/*
 * Checks the scene mix model. Two mixes are saved in one batch, then one of them is updated by
 * uniqueMixId with a new audio mapping string and collect time. Re-reading it shows which fields
 * changed.
 */
package com.fenritia.cloudsleep.database

import com.fenritia.cloudsleep.database.audio.MixAudioInfoDatabase
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SceneMixesTest : DatabaseTestSupport() {

    @Test
    fun sceneMixMappingAndCollectTimeAreUpdatedByUniqueMixId() = runBlocking {
        val model = MixAudioInfoDatabase.SimpleMixAudioInfoModel()
        model.createAllMixtureAudios(listOf(
            MixtureAudioInfo("Forest", "birds", "s1", "[]", 1L, "forest.mp4"),
            MixtureAudioInfo("Sea", "waves", "s2", "[]", 1L),
        )).getOrThrow()

        val stored = model.getByUniqueMixId("s1")!!
        stored.audioMappingString = "[{\"audioId\":7,\"volume\":\"0.8\"}]"
        stored.collectTime = 42L
        assertEquals(1, model.updateMixtureAudio(stored).getOrThrow())

        // The re-read shows the update changed s1's mapping and collect time, kept its video URL,
        // and left s2 at collectTime 1.
        val reread = model.getByUniqueMixId("s1")!!
        assertEquals(42L, reread.collectTime)
        assertEquals("forest.mp4", reread.videoUrl)
        assertEquals(7, reread.audioMapping.single().audioId)
        assertEquals(1L, model.getByUniqueMixId("s2")!!.collectTime)
        // An unknown uniqueMixId gives null, not a failure.
        assertNull(model.getByUniqueMixId("s3"))
        assertEquals(2, model.getAllMixtureAudioInfos().size)
    }
}
