package com.fenritia.cloudsleep.useraudio.data

import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioClientConfigDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioQuotaDto

/** What the library shows: the account ([owner], null when signed out) and its list from the server. */
data class UserAudioContent(val owner: UserAudioIdentity?, val state: Library?) {

    data class Library(
        val clientConfig: UserAudioClientConfigDto,
        val quota: UserAudioQuotaDto,
        val items: List<UserAudioAssetDto>,
    )
}
