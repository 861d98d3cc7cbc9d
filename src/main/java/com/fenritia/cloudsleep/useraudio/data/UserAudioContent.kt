package com.fenritia.cloudsleep.useraudio.data

import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioClientConfigDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioQuotaDto

/**
 * What the library shows: the account ([owner], null when signed out) and its list from the server;
 * [failed] when the last load of the list failed.
 */
data class UserAudioContent(val owner: UserAudioIdentity?, val state: Library?, val failed: Boolean = false) {

    data class Library(
        val clientConfig: UserAudioClientConfigDto,
        val quota: UserAudioQuotaDto,
        val items: List<UserAudioAssetDto>,
    )
}
