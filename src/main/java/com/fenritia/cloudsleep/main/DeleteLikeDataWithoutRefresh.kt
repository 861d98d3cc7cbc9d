/*
 * Deletes a liked mix and, only when the like manager reports success, drops entries with that
 * mix's id from the cached like list.
 */
package com.fenritia.cloudsleep.main

import com.fenritia.cloudsleep.database.audio.MixAudio

suspend fun MainPresenter.deleteLikeDataWithoutRefresh(mixAudio: MixAudio){
    if (likeManager?.deleteMixtureAudio(mixAudio) == true){
        //update model
        (model as LikeViewState).items?.filter { mixtureAudio -> mixtureAudio.id != mixAudio.id }.apply { (model as LikeViewState).items = this }
    }
}
