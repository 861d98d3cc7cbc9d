package com.fenritia.cloudsleep.models

/**
 * equals and hashCode still use every field, volume and isSelected included, so items with equal
 * text forms can differ.
 */
data class AudioItemBean(
    var name: String = "",
    var iconSrc: String = "",
    var bgIconColor: String = "",
    var appUri: String = "",
    var param: String = "",
    var category: Int = -1,
    var audioId: Int = 0,
    var isSelected: Boolean = false,
    var volume: String = "0.5f"
) {
    /** Where a remote sound comes from, its asset version and whose cache holds it (remote audio). */
    var originType: AudioOrigin = AudioOrigin.OFFICIAL
    var assetVersion: Long? = null
    var ownerCacheScope: String? = null

    /** The server's version of a remote sound's file, and the post whose recipe names it (remote audio). */
    var resourceVersion: Int? = null
    var postId: String? = null

    // Volume is left out of the text form.
    override fun toString(): String {
        return "AudioItemBean(name='$name', iconSrc='$iconSrc', bgIconColor='$bgIconColor', appUri='$appUri', param='$param', category=$category, audioId=$audioId, isSelected=$isSelected)"
    }

    // mix square publish: the catalogue's fields the recipe sheet reads, and the sound's key
    var iconUrl: String? = null
    var accessType: String? = null

    fun audioKey(): AudioKey = AudioKey(audioId.toString(), originType)
}
