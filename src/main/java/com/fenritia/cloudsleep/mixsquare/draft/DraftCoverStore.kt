package com.fenritia.cloudsleep.mixsquare.draft

import android.content.Context
import android.net.Uri
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCover
import java.io.File

/**
 * Keeps a draft's custom cover: a picked image (a content URI the app may lose access to) is copied
 * into the app's files, so the draft still shows and publishes it later. Other covers are kept as
 * they are.
 */
class DraftCoverStore(context: Context) {
    private val appContext = context.applicationContext
    private val dir = File(appContext.filesDir, "mix_square_draft_covers")

    /** The cover to store with the draft and the managed file that holds it (null when none). */
    fun keep(draftId: String, cover: MixSquarePublishCover, previousPath: String?): Pair<MixSquarePublishCover, String?> {
        if (cover !is MixSquarePublishCover.Custom) {
            delete(previousPath)
            return cover to null
        }
        val uri = Uri.parse(cover.displayUri)
        val target = File(dir, "$draftId.img")
        // A cover that already lives in the managed file is kept as it is.
        if (uri.scheme == "file" && uri.path == target.absolutePath && target.exists()) return cover to target.absolutePath
        dir.mkdirs()
        val temp = File(dir, "$draftId.part")
        val input = if (uri.scheme == null || uri.scheme == "file") File(uri.path.orEmpty()).inputStream()
        else appContext.contentResolver.openInputStream(uri) ?: throw IllegalStateException("cover unreadable")
        input.use { source -> temp.outputStream().use { source.copyTo(it) } }
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IllegalStateException("cover not saved")
        }
        return cover.copy(displayUri = Uri.fromFile(target).toString(), sizeBytes = target.length()) to target.absolutePath
    }

    fun delete(path: String?) {
        if (!path.isNullOrBlank() && path.startsWith(dir.absolutePath)) File(path).delete()
    }
}
