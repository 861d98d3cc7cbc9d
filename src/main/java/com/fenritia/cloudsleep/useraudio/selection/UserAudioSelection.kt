package com.fenritia.cloudsleep.useraudio.selection

import android.net.Uri
import useraudiostore.UploadTask

/** The files the user picked: their document URIs and the grant flags the picker gave with them. */
data class UserAudioSelection(val uris: List<Uri>, val flags: Int) {
    companion object {
        /** The file of one outbox row, as the uploader reads it. */
        fun fromEntity(entity: UploadTask) = SelectionState(
            entity.sourceUri, entity.persistedPermissionFlags.toInt(), entity.sourceMimeType, entity.sourceFileName,
            entity.sourceSizeBytes, entity.durationMs, entity.idempotencyKey, entity.requestedName,
        )
    }
}

/**
 * One picked file as its provider describes it; in the outbox also its upload's [idempotencyKey] and
 * the [name] it is sent under.
 */
data class SelectionState(
    val uri: String,
    val flags: Int,
    val mimeType: String,
    val fileName: String,
    val sizeBytes: Long,
    val durationMs: Long,
    val idempotencyKey: String = "",
    val name: String = "",
)

/** A picked file with the name the user gave it. */
data class SelectionItem(val data: SelectionState, val name: String)

/** One file of the naming dialog (it travels to the dialog as JSON). */
data class ItemUploader(val title: String, val defaultName: String, val uri: String, val flags: Int)

/**
 * What came of a pick: the files offered for naming, and how many were refused as too large, too
 * long, unreadable or over the account's remaining quota.
 */
data class BatchSelectionResult(
    val selections: List<ItemUploader>,
    val tooLarge: Int = 0,
    val tooLong: Int = 0,
    val unreadable: Int = 0,
    val overQuota: Int = 0,
) {
    val needsNaming: Boolean get() = selections.isNotEmpty()
}

/** How many picked files wait for their names or their upload. */
data class PendingSelections(val activeServices: Int)

/** A name as it is sent: trimmed, inner runs of spaces made one. */
fun normalizedName(name: String): String = name.trim().replace(Regex("\\s+"), " ")

/** The rule the server applies to an audio's name: 1 to 5 characters. */
object SelectionNameValidator {
    const val MAX_LENGTH = 5

    /** The name as it will be sent, or an IllegalArgumentException saying what is wrong with it. */
    fun validate(name: String): String {
        val normalized = normalizedName(name)
        require(normalized.isNotEmpty()) { "请输入名称" }
        require(normalized.codePointCount(0, normalized.length) <= MAX_LENGTH) { "名称最多${MAX_LENGTH}个字" }
        return normalized
    }
}
