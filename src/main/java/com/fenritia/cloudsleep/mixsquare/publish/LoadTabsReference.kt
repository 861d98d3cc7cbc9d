/*
 * Adapts the repository's tab loading into a suspending no-argument function that returns the list
 * of tabs.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.models.AudioTabBean

internal class LoadTabsReference : suspend () -> List<AudioTabBean> {
  override suspend operator fun invoke(): List<AudioTabBean> {
    return com.fenritia.cloudsleep.audio.AudioRepository.loadTabs()
  }
}
