/*
 * Saves, finds, lists and deletes publish-form drafts per owner scope, storing each form as JSON
 * through the DAO and keeping a picked cover as a managed file through DraftCoverStore. save first
 * finds the earlier row (by draft id, else by identity key), then stores the cover and writes the
 * row. Last, it removes the cover file of a row it replaced under another id. Reads decode the
 * JSON and drop rows that fail to decode. encode and decode must agree on every key and type tag.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCover
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishForm
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishOrigin
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The drafts of the `mix_square_draft` table: a saved form is stored as JSON with its cover kept by
 * [coverStore]; one draft per owner scope and identity key (a new mix, or "post:<id>" when a post is
 * edited), so saving again replaces it.
 */
class MixSquareDraftRepository(
    private val dao: MixSquareDraftDao,
    private val coverStore: DraftCoverStore,
) : MixSquareDraftStore {

    /**
     * The whole save runs on the IO dispatcher, since keeping the cover copies a file or content
     * stream before the row is written.
     */
    override suspend fun save(request: MixSquareDraftSaveRequest, owner: String): MixSquareLocalDraft = withContext(Dispatchers.IO) {
        val form = request.form
        val identityKey = form.origin.identityKey
        // The draft id is tried first, so reopening a draft finds its own row. A different draft
        // id for the same origin then finds the older row through the identity key.
        val previous = dao.findByDraftId(owner, request.draftId) ?: dao.findByIdentityKey(owner, identityKey)
        // The earlier managed path is passed so the store can delete it when the new cover is not
        // custom. A custom cover comes back pointing at the managed copy.
        val (cover, coverPath) = coverStore.keep(request.draftId, form.cover, previous?.managedCoverPath)
        val saved = form.copy(cover = cover)
        // Only updated_at takes the current time; created_at carries over from the earlier row.
        // The newest-first listing therefore follows the last save.
        val now = System.currentTimeMillis()
        val entity = DraftEntity(
            scopeId = owner,
            draftId = request.draftId,
            identityKey = identityKey,
            sourcePostId = (form.origin as? MixSquarePublishOrigin.Edit)?.postId,
            payloadJson = encode(saved),
            managedCoverPath = coverPath,
            schemaVersion = SCHEMA_VERSION,
            createdAt = previous?.createdAt ?: now,
            updatedAt = now,
        )
        // Under REPLACE, the unique (scope, identity_key) index makes this insert remove another
        // row of the same identity. That row's cover file is deleted next.
        dao.upsert(entity)
        // A draft of the same identity under another id was replaced: its cover goes with it.
        if (previous != null && previous.draftId != entity.draftId) coverStore.delete(previous.managedCoverPath)
        // The !! throws if the payload just encoded fails to decode back.
        toDraft(entity)!!
    }

    override suspend fun findByKey(identityKey: String, owner: String): MixSquareLocalDraft? =
        toDraft(dao.findByIdentityKey(owner, identityKey))

    override suspend fun findDraft(draftId: String, owner: String): MixSquareLocalDraft? = toDraft(dao.findByDraftId(owner, draftId))

    override suspend fun loadDrafts(owner: String): List<MixSquareLocalDraft> = dao.listByScope(owner).mapNotNull { toDraft(it) }

    /** The owner's drafts, newest first. */
    suspend fun listDrafts(owner: String): List<MixSquareLocalDraft> = loadDrafts(owner)

    override suspend fun deleteDraft(draftId: String, owner: String): Boolean {
        // An unknown id returns false without touching any file. The row is read first because its
        // cover path is needed after the delete.
        val entity = dao.findByDraftId(owner, draftId) ?: return false
        val deleted = dao.delete(owner, draftId) > 0
        // The cover file is removed only when a row was actually deleted.
        if (deleted) coverStore.delete(entity.managedCoverPath)
        return deleted
    }

    /** A row whose payload can't be read (another schema) is no draft. */
    private fun toDraft(entity: DraftEntity?): MixSquareLocalDraft? {
        entity ?: return null
        // Any decode exception makes this row absent instead of failing the caller. For example, a
        // missing origin id trips the !! in decode, and loadDrafts then skips the row through
        // mapNotNull.
        val form = runCatching { decode(entity.payloadJson) }.getOrNull() ?: return null
        return MixSquareLocalDraft(
            entity.scopeId, entity.draftId, entity.identityKey, entity.sourcePostId, form,
            entity.managedCoverPath, entity.createdAt, entity.updatedAt,
        )
    }

    companion object {
        /**
         * Written into every row; decode does not read it.
         */
        const val SCHEMA_VERSION = 1
        private val gson = Gson()
        /**
         * The TypeToken keeps the list's element type, so Gson rebuilds recipe items as
         * MixSquareRecipeItemDto.
         */
        private val recipeType = object : TypeToken<List<MixSquareRecipeItemDto>>() {}.type

        fun encode(form: MixSquarePublishForm): String = JsonObject().apply {
            add("origin", JsonObject().apply {
                when (val origin = form.origin) {
                    MixSquarePublishOrigin.New -> addProperty("type", "NEW")
                    is MixSquarePublishOrigin.Edit -> {
                        // Edit and Collection write the same keys, id and sourceMixId. Only the
                        // type tag tells them apart in decode.
                        addProperty("type", "EDIT"); addProperty("id", origin.postId); addProperty("sourceMixId", origin.sourceMixId)
                    }
                    is MixSquarePublishOrigin.Collection -> {
                        addProperty("type", "COLLECTION"); addProperty("id", origin.collectionId); addProperty("sourceMixId", origin.sourceMixId)
                    }
                }
            })
            add("cover", JsonObject().apply {
                val cover = form.cover
                // Default and Custom add their extra field while the tag is chosen. The uri and
                // mime below are written for every cover type, None included.
                addProperty("type", when (cover) {
                    MixSquarePublishCover.None -> "NONE"
                    is MixSquarePublishCover.Existing -> "EXISTING"
                    is MixSquarePublishCover.Default -> "DEFAULT".also { addProperty("defaultCoverId", cover.defaultCoverId) }
                    is MixSquarePublishCover.Custom -> "CUSTOM".also { addProperty("sizeBytes", cover.sizeBytes) }
                })
                addProperty("displayUri", cover.displayUri)
                addProperty("mimeType", cover.mimeType)
            })
            addProperty("title", form.title)
            addProperty("description", form.description)
            add("recipe", gson.toJsonTree(form.recipe, recipeType))
            add("officialTagIds", JsonArray().apply { form.officialTagIds.forEach { add(it) } })
            addProperty("customTag", form.customTag)
        }.toString()

        fun decode(json: String): MixSquarePublishForm {
            val o = JsonParser.parseString(json).asJsonObject
            val origin = o.getAsJsonObject("origin")
            // Reads a member as a string, treating an absent member and JSON null alike as null.
            fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
            val c = o.getAsJsonObject("cover")
            // A missing uri or mime becomes an empty string instead of failing.
            val uri = c.text("displayUri").orEmpty()
            val mime = c.text("mimeType").orEmpty()
            // Unknown or missing type tags fall back to New and None. Title, description and
            // custom tag default to empty strings.
            return MixSquarePublishForm(
                origin = when (origin.text("type")) {
                    "EDIT" -> MixSquarePublishOrigin.Edit(origin.text("id")!!, origin.text("sourceMixId"))
                    "COLLECTION" -> MixSquarePublishOrigin.Collection(origin.text("id")!!, origin.text("sourceMixId"))
                    else -> MixSquarePublishOrigin.New
                },
                cover = when (c.text("type")) {
                    "EXISTING" -> MixSquarePublishCover.Existing(uri, mime)
                    "DEFAULT" -> MixSquarePublishCover.Default(c.get("defaultCoverId").asInt, uri, mime)
                    "CUSTOM" -> MixSquarePublishCover.Custom(uri, mime, c.get("sizeBytes").asLong)
                    else -> MixSquarePublishCover.None
                },
                title = o.text("title").orEmpty(),
                description = o.text("description").orEmpty(),
                recipe = gson.fromJson(o.get("recipe"), recipeType),
                officialTagIds = o.getAsJsonArray("officialTagIds").map { it.asInt },
                customTag = o.text("customTag").orEmpty(),
            )
        }
    }
}
