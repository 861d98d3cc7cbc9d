package com.fenritia.cloudsleep.useraudio.data

import android.content.Context
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetStatus
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioRemoteDataSource
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import useraudiostore.UserAudioSnapshotDao
import useraudiostore.UserAudioSnapshotEntity
import useraudiostore.UserAudioStoreDatabase

/**
 * The signed-in account's own audio: the server's list, kept in the local store (user_audio_snapshot)
 * so the last list shows before the server answers. Changes for an account that is no longer the
 * current one are refused.
 */
class UserAudioRepository(
    private val remote: UserAudioRemoteDataSource,
    private val snapshots: UserAudioSnapshotDao,
    private val now: () -> Long = UserAudioRepositoryNowMillis,
) {
    val mutex = Mutex()
    /** The list request running for each account; a second load joins it (see releaseSingleFlight). */
    val inFlight = mutableMapOf<UserAudioIdentity, Deferred<UserAudioContent>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    private var identity: UserAudioIdentity? = null
    private var generation = 0L
    private val _state = MutableStateFlow(UserAudioContent(null, null))
    val state: StateFlow<UserAudioContent> = _state.asStateFlow()
    /** The holder of [state], as the library screen names it. */
    val stateHolder: UserAudioRepository get() = this
    private val _events = MutableSharedFlow<UserAudioIdentity>(extraBufferCapacity = 8)
    /** Accounts whose change of an audio failed: the screen shows the server's list again. */
    val events: SharedFlow<UserAudioIdentity> = _events

    /** The signed-in account (a new generation when it changed), or null when signed out. */
    fun currentIdentity(): UserAudioIdentity? = synchronized(this) {
        val userId = UserSession.currentUserId().takeIf { UserSession.isLoggedIn() }
        if (identity?.userId != userId) identity = userId?.let { UserAudioIdentity(it, ++generation) }
        identity
    }

    /** Shows the current account's stored list (nothing when signed out), then asks the server. */
    suspend fun refreshIdentity(): Result<UserAudioContent> {
        val owner = currentIdentity() ?: return Result.success(publish(UserAudioContent(null, null)))
        if (_state.value.owner != owner) {
            val stored = snapshots.get(owner.userId)?.let { gson.fromJson(it.rawJson, UserAudioContent.Library::class.java) }
            publish(UserAudioContent(owner, stored))
        }
        return loadContent()
    }

    /** The server's list for the current account, stored and shown. */
    suspend fun loadContent(): Result<UserAudioContent> {
        val owner = currentIdentity() ?: return Result.success(publish(UserAudioContent(null, null)))
        val candidate = mutex.withLock {
            inFlight.getOrPut(owner) {
                scope.async {
                    val list = remote.list()
                    check(currentIdentity() == owner) { "the account changed" }
                    save(owner, UserAudioContent.Library(list.config, list.quota, list.items))
                }
            }
        }
        return try {
            runCatching { candidate.await() }.onFailure {
                if (currentIdentity() == owner) publish(UserAudioContent(owner, _state.value.takeIf { it.owner == owner }?.state, failed = true))
            }
        } finally {
            releaseSingleFlight(this, owner, candidate)
        }
    }

    /** Puts the server's [asset] in place of the stored one with its id. */
    suspend fun updateAsset(identity: UserAudioIdentity, asset: UserAudioAssetDto): Result<UserAudioContent> = runCatching {
        val library = libraryOf(identity)
        save(identity, library.copy(items = library.items.map { if (it.audioId == asset.audioId) asset else it }))
    }

    /** Drops the account's audio marked for deletion from the stored list. */
    suspend fun clearLocalAssets(identity: UserAudioIdentity): Result<UserAudioContent> = runCatching {
        val library = libraryOf(identity)
        save(identity, library.copy(items = library.items.filter { it.status != UserAudioAssetStatus.DELETING }))
    }

    /** Puts an audio the server made for [identity] at the top of its stored list, in place of one with its id. */
    suspend fun bindIdentity(identity: UserAudioIdentity, asset: UserAudioAssetDto): Result<UserAudioContent> = runCatching {
        val library = libraryOf(identity)
        save(identity, library.copy(items = listOf(asset) + library.items.filter { it.audioId != asset.audioId }))
    }

    fun recordFailure(identity: UserAudioIdentity) {
        _events.tryEmit(identity)
    }

    /** The stored list of the signed-in account. */
    suspend fun cachedLibrary(): UserAudioSnapshotEntity? = currentIdentity()?.let { snapshots.get(it.userId) }

    /** After uploads of [library]'s account: the server's list, with the new audios and the quota they use. */
    suspend fun markUploaded(library: UserAudioSnapshotEntity, ids: Set<String>) {
        if (ids.isNotEmpty() && currentIdentity()?.userId == library.ownerUserId) loadContent()
    }

    private fun libraryOf(identity: UserAudioIdentity): UserAudioContent.Library {
        check(identity == currentIdentity()) { "the account changed" }
        return _state.value.state?.takeIf { _state.value.owner == identity } ?: error("no list loaded")
    }

    private suspend fun save(owner: UserAudioIdentity, library: UserAudioContent.Library): UserAudioContent = mutex.withLock {
        snapshots.save(UserAudioSnapshotEntity(owner.userId, gson.toJson(library), now()))
        publish(UserAudioContent(owner, library))
    }

    private fun publish(content: UserAudioContent) = content.also { _state.value = it }
}

/** The app's one repository of the user's audio. */
object UserAudioDatabases {
    private var repository: UserAudioRepository? = null
    private var store: UserAudioStoreDatabase? = null

    @Synchronized
    fun repository(context: Context): UserAudioRepository {
        val db = UserAudioStoreDatabase.getInstance(context)
        if (repository == null || store !== db) {
            repository = UserAudioRepository(UserAudioRemoteDataSource(), db.snapshotDao())
            store = db
        }
        return repository!!
    }
}
