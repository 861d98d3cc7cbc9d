package com.fenritia.cloudsleep.mixsquare.mine

import android.content.Context
import app.database.DatabaseManager
import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineRemoteApi
import com.fenritia.cloudsleep.mixsquare.draft.DraftCoverStore
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftRepository

/**
 * What the mine store works on: the local drafts ([draftRepository]) and the user's posts on the
 * server ([remoteApi]). Built from a repository (the mine screen) or from a context, which opens the
 * app's database (the upload worker).
 */
class DraftStoreAdapter(
    val draftRepository: MixSquareDraftRepository,
    val remoteApi: MixSquareMineRemoteApi = MixSquareMineRemoteApi(),
) {
    constructor(context: Context) : this(
        MixSquareDraftRepository(
            DatabaseManager.obtain(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS, context.applicationContext, 10)
                .mixSquareDraftDao(),
            DraftCoverStore(context),
        ),
    )
}
