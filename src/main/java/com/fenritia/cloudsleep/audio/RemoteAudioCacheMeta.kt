package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioOrigin
import java.io.File

/**
 * 描述本地缓存内容与资源协议版本的绑定书：
 * 它用于证明某个加密缓存，确实对应当前这一版的远程音频描述。
 * 任何关键身份或版本变化，都应让旧缓存作废，而不是继续顶着旧名字工作。
 *
 * @property audioId 远程音频的稳定身份标识
 * @property originType 音频来源类型
 * @property assetVersion 当前协议实际传播的 asset-version 值，可为空表示未知
 * @property ownerCacheScope 当前协议实际传播的 owner scope，可为空表示未知
 * @property authorizationScope 当前鉴权边界
 * @property appUri 当前音频引用
 * @property resourceVersion 当前试听协议资源版本号
 * @property originalPath 远程原文件缓存路径
 * @property encryptedPath 当前加密文件路径
 * @property updatedAtMs 最近一次写入时间毫秒戳
 */
@Keep
data class RemoteAudioCacheMeta(
    val audioId: String,
    val originType: AudioOrigin,
    val assetVersion: Long?,
    val ownerCacheScope: String?,
    val authorizationScope: String,
    val appUri: String,
    val resourceVersion: Long,
    val originalPath: String,
    val encryptedPath: String,
    val updatedAtMs: Long
) {

    /**
     * 读取原文件缓存：
     * 不只看“那份缓存文件名为什么是这个”，而是要看“它到底是不是现在这版音频的呈现”。
     *
     * @param item 当前的音频项目
     * @param authorizationScope 当前鉴权边界
     * @param expectedResourceVersion 当前预期的试听协议资源版本号
     * @param expectedOriginal 预期的原文件缓存去处
     * @param expectedEncrypted 预期的加密文件放置去处
     * @return 如果能证明它是现在这版的可用缓存，就返回原文件；否则返回 `null`
     */
    fun cachedOriginal(
        item: AudioItemBean,
        authorizationScope: String,
        expectedResourceVersion: Long,
        expectedOriginal: File,
        expectedEncrypted: File
    ): File? {
        // The returned file is the caller's expectedOriginal, never a File built from
        // originalPath, but it is only returned when both paths match. A missing file or a
        // zero-byte file also yields null.
        return expectedOriginal.takeIf {
            // Nullable fields compare with ==, so an unknown (null) assetVersion or owner scope
            // matches only another null. The encrypted path must also match, even though only the
            // original is returned.
            audioId == item.audioId.toString() &&
                    originType == item.originType &&
                    assetVersion == item.assetVersion &&
                    ownerCacheScope == item.ownerCacheScope &&
                    this.authorizationScope == authorizationScope &&
                    resourceVersion == expectedResourceVersion &&
                    appUri == item.appUri &&
                    originalPath == expectedOriginal.absolutePath &&
                    encryptedPath == expectedEncrypted.absolutePath &&
                    it.isFile &&
                    it.length() > 0L
        }
    }
}
