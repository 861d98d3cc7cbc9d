package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishForm
import java.io.Serializable

/**
 * 混音广场本地草稿，包含草稿的表单内容与封面路径。
 */
data class MixSquareLocalDraft(
    val scopeId: String,
    val draftId: String,
    val identityKey: String,
    val sourcePostId: String?,
    val form: MixSquarePublishForm,
    val managedCoverPath: String?,
    val createdAt: Long,
    val updatedAt: Long,
) : Serializable
