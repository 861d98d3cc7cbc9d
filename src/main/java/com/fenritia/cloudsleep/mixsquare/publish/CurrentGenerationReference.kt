/*
 * Exposes the session manager's generation counter as a no-argument function that reads its
 * current value on each call.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.session.SessionManager

private class CurrentGenerationReference(
  private val receiver: SessionManager,
) : () -> Long {
  override operator fun invoke(): Long {
    return receiver.generation.get()
  }
}
