/*
 * Adapts the repository's paged item load into a suspending function from page number to that
 * page's item list.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.models.AudioItemBean

private class AudioPageLoader : suspend (Int) -> List<AudioItemBean> {
  override suspend operator fun invoke(page: Int): List<AudioItemBean> {
    return com.fenritia.cloudsleep.audio.AudioRepository.loadItemsPage(
        page = page, rid = 1, limit = 200
    ).items
  }
}
