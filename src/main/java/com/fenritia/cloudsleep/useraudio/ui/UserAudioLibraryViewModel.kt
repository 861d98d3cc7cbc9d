package com.fenritia.cloudsleep.useraudio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioOrigin
import com.fenritia.cloudsleep.useraudio.data.UserAudioContent
import com.fenritia.cloudsleep.useraudio.data.UserAudioDatabases
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/** The list the tab shows: the account's audios (as the player's items too) and the sync with the server. */
data class UserAudioLibraryUiState(
    val assets: List<UserAudioAssetDto>,
    val localAudios: List<AudioItemBean>,
    val sync: SyncUiState,
)

/** The "my audio" tab's state over the app's one [UserAudioDatabases] repository. */
class UserAudioLibraryViewModel(application: Application) : AndroidViewModel(application) {
    val repository = UserAudioDatabases.repository(application)
    val repositoryState get() = repository.state
    val stateEvents get() = repository.events
    val sync = MutableStateFlow(SyncUiState.IDLE)

    val state = combine(repository.state, sync) { content, sync ->
        val assets = content.state?.items.orEmpty()
        UserAudioLibraryUiState(assets, assets.map { it.toAudioItem(content) }, sync)
    }
    val remoteAudios = repository.state.map { it.state?.items.orEmpty() }
    val currentCacheUid = repository.state.map { it.owner?.userId }

    fun currentIdentity() = repository.currentIdentity()
}

/** An audio of the account as the player takes it (a user's sound, cached under its owner). */
fun UserAudioAssetDto.toAudioItem(content: UserAudioContent) = AudioItemBean(name = name, category = -2, audioId = audioId.toIntOrNull() ?: 0).also {
    it.originType = AudioOrigin.USER
    it.assetVersion = assetVersion
    it.ownerCacheScope = content.owner?.let { owner -> "user-${owner.userId}" }
}

/** The id of an item's track in the player (the service's track ids are the decimal audio ids). */
fun AudioItemBean.trackId(): String = audioId.toString()
