/*
 * Checks that an uploaded audio can be renamed and deleted, with the server and the local snapshot
 * in UserAudioStoreDatabase agreeing after each step, and that the server keeps a per-account
 * quota and refuses changes from another account. Each test signs in first, then uploads through
 * upload(), whose returned audio id every later call uses.
 */
package com.fenritia.cloudsleep.useraudio

import org.robolectric.RuntimeEnvironment
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.fenritia.cloudsleep.useraudio.data.UserAudioDatabases
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetStatus
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioCreateUploadRequestDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioRemoteDataSource
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import useraudiostore.UserAudioStoreDatabase

/** Job 5 on the stand-in: an uploaded audio is renamed and deleted on the server and in the local store. */
class UserAudioRenameDeleteTest : AccountTestSupport() {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Uploads in three steps: createUpload opens a session, the bytes are PUT to the session's URL
     * with its token, and completeUpload turns the session into an audio whose id is returned.
     */
    private suspend fun upload(remote: UserAudioRemoteDataSource, name: String): String {
        // 2048 bytes, matching the size declared in the request below; toByte() wraps, so the
        // values run 0..127 and then -128..-1.
        val bytes = ByteArray(2048) { it.toByte() }
        val session = remote.createUpload(UserAudioCreateUploadRequestDto("k-$name", name, "$name.mp3", "audio/mpeg", 2048, 0, 60_000))
        val put = Request.Builder().url(session.uploadHost + session.objectKey).header("X-Upload-Token", session.token)
            .put(bytes.toRequestBody()).build()
        // A non-2xx status fails the test before completeUpload runs.
        OkHttpClient().newCall(put).execute().use { assertTrue(it.isSuccessful) }
        return remote.completeUpload(session.sessionId).audioId
    }

    @Test
    fun renameAndDeleteReachTheServerAndTheStore() = runBlocking {
        signedIn(PHONE)
        val repository = UserAudioDatabases.repository(context)
        val remote = UserAudioRemoteDataSource()
        val id = upload(remote, "雨声")
        // The !! needs the sign-in above to have left an identity.
        val identity = repository.currentIdentity()!!
        // The list holds only this upload, so the account must start with no audio.
        assertEquals(listOf("雨声"), repository.refreshIdentity().getOrThrow().state!!.items.map { it.name })

        repository.updateAsset(identity, remote.rename(id, "小雨")).getOrThrow()
        val stored = UserAudioStoreDatabase.getInstance(context).snapshotDao().get(identity.userId)!!.rawJson
        assertTrue(stored.contains("小雨"))
        // A name over five characters, or empty, is refused and nothing changes.
        for (bad in listOf("六个字的名字", " ")) {
            assertTrue(runCatching { remote.rename(id, bad) }.exceptionOrNull() is ApiFailureException)
        }
        assertEquals("小雨", remote.list().items.single().name)

        val asset = repository.state.value.state!!.items.single()
        // The asset is marked DELETING in the store, deleted on the server, then cleared locally.
        repository.updateAsset(identity, asset.copy(status = UserAudioAssetStatus.DELETING)).getOrThrow()
        remote.delete(id)
        assertEquals(emptyList<Any>(), repository.clearLocalAssets(identity).getOrThrow().state!!.items)
        assertEquals(0, remote.list().items.size)
        // With the only audio gone, all five quota slots are free again, the same limit the next
        // test reaches at its sixth upload.
        assertEquals(5, remote.list().quota.remaining)
    }

    @Test
    fun onlyTheOwnerChangesAnAudioAndTheQuotaHolds() = runBlocking {
        signedIn(PHONE)
        val remote = UserAudioRemoteDataSource()
        val ids = (1..5).map { upload(remote, "声$it") }
        // If the sixth upload succeeded, exceptionOrNull() is null and the cast throws, which
        // fails the test.
        val refused = runCatching { upload(remote, "第六") }.exceptionOrNull() as ApiFailureException
        assertEquals("QUOTA_EXCEEDED", refused.apiError.code)
        // The second account cannot delete the first one's audio and sees none of it in its own
        // list.
        signedIn("13900000000")
        assertTrue(runCatching { remote.delete(ids[0]) }.exceptionOrNull() is ApiFailureException)
        assertEquals(0, remote.list().items.size)
    }
}
