/*
 * Resolves a custom cover's display URI through the content resolver and reads the whole stream
 * into memory.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.content.ContentResolver
import android.net.Uri

import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCover

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程上读取选定封面的字节；没有封面或读取失败时返回 null。 */
internal suspend fun readCoverBytes(
  cover: MixSquarePublishCover.Custom?,
  resolver: ContentResolver,
): ByteArray? {
  return withContext(Dispatchers.IO) {
    cover?.let {
      // Exceptions from parsing, opening or reading become null, and so does a null stream; use
      // closes the stream.
      runCatching {
        resolver.openInputStream(Uri.parse(it.displayUri))?.use { input -> input.readBytes() }
      }.getOrNull()
    }
  }
}
