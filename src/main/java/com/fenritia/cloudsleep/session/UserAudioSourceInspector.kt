package com.fenritia.cloudsleep.session

import appcontext.AppContextHolder
import java.io.File

/** Finds the files of an account's own audio kept on this device. */
interface UserAudioSourceInspector {
    fun localFiles(localUcId: String): List<String>
}

/** The account's own audio under the app's files (user_audio/<account>/). */
class AndroidUserAudioSourceInspector : UserAudioSourceInspector {
    override fun localFiles(localUcId: String): List<String> {
        val folder = File(AppContextHolder.context?.filesDir ?: return emptyList(), "user_audio/$localUcId")
        return folder.listFiles()?.filter { it.isFile }?.map { it.name }.orEmpty()
    }
}

/** Deletes an ended account's own audio files, while the session that asked is still the current one. */
object AudioDeleteQueueRepository {
    fun enqueue(fileName: String, localUcId: String, session: AuthSessionCheck) {
        if (!session.isCurrent()) return
        val context = AppContextHolder.context ?: return
        File(context.filesDir, "user_audio/$localUcId/$fileName").delete()
    }
}
