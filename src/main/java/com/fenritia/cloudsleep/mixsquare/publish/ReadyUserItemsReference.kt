/*
 * Adapts the resolver's readyUserItems call into a suspending no-argument function that forwards
 * each invocation to the held resolver.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.models.AudioItemBean

private class ReadyUserItemsReference(
  private val receiver: AudioResolver,
) : suspend () -> List<AudioItemBean> {
  override suspend operator fun invoke(): List<AudioItemBean> {
    return receiver.readyUserItems()
  }
}
