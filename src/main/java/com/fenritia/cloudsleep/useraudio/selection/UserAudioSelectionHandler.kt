package com.fenritia.cloudsleep.useraudio.selection

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioClientConfigDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * The picked files between the picker and the outbox: each is read and checked against the
 * server's limits and the account's remaining quota, kept (with its read grant) while the user
 * names it, and let go when it is queued, dropped or the batch is released.
 */
class UserAudioSelectionHandler(context: Context) {
    private val resolver = context.applicationContext.contentResolver
    private val source = AudioSelectionSource(resolver)
    private val pending = linkedMapOf<String, SelectionState>()
    private val _pendingSelections = MutableStateFlow(PendingSelections(0))
    private val _grantedPermissions = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pendingSelections: StateFlow<PendingSelections> = _pendingSelections
    val grantedPermissions: StateFlow<Map<String, Int>> = _grantedPermissions

    suspend fun select(
        selection: UserAudioSelection,
        remaining: Int,
        clientConfig: UserAudioClientConfigDto,
    ): BatchSelectionResult = withContext(Dispatchers.IO) {
        val accepted = mutableListOf<ItemUploader>()
        var tooLarge = 0
        var tooLong = 0
        var unreadable = 0
        var overQuota = 0
        for (uri in selection.uris) {
            val file = source.read(uri, selection.flags)
            when {
                file == null -> unreadable++
                clientConfig.maxSourceSizeBytes > 0 && file.sizeBytes > clientConfig.maxSourceSizeBytes -> tooLarge++
                clientConfig.maxSourceDurationMs > 0 && file.durationMs > clientConfig.maxSourceDurationMs -> tooLong++
                accepted.size >= remaining -> overQuota++
                else -> {
                    keep(uri, file)
                    val title = file.fileName.substringBeforeLast('.')
                    val defaultName = title.take(SelectionNameValidator.MAX_LENGTH).trim()
                    accepted += ItemUploader(title, defaultName, file.uri, file.flags)
                }
            }
        }
        publish()
        BatchSelectionResult(accepted, tooLarge, tooLong, unreadable, overQuota)
    }

    /** The kept files of [uris] with the [names] the user gave them (files no longer kept are left out). */
    fun named(uris: List<String>, names: List<String>): List<SelectionItem> = synchronized(pending) {
        uris.zip(names).mapNotNull { (uri, name) -> pending[uri]?.let { SelectionItem(it, name) } }
    }

    /** Lets go of files the outbox didn't take: their grants are released. */
    fun clear(items: List<SelectionItem>) = release(items.map { it.data.uri })

    /** Lets go of a whole batch offered for naming. */
    fun applyBatch(items: List<ItemUploader>) = release(items.map { it.uri })

    /** The outbox holds these files now (with their grants): they are no longer pending here. */
    fun handedOver(items: List<SelectionItem>) {
        synchronized(pending) { items.forEach { pending.remove(it.data.uri) } }
        publish()
    }

    private fun keep(uri: Uri, file: SelectionState) {
        val read = file.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
        if (read != 0) runCatching { resolver.takePersistableUriPermission(uri, read) }
        synchronized(pending) { pending[file.uri] = file }
    }

    private fun release(uris: List<String>) {
        val dropped = synchronized(pending) { uris.mapNotNull { pending.remove(it) } }
        dropped.forEach { file ->
            val read = file.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (read != 0) runCatching { resolver.releasePersistableUriPermission(Uri.parse(file.uri), read) }
        }
        publish()
    }

    private fun publish() = synchronized(pending) {
        _pendingSelections.value = PendingSelections(pending.size)
        _grantedPermissions.value = pending.values.filter { it.flags != 0 }.associate { it.uri to it.flags }
    }
}
