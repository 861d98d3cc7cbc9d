/*
 * Makes the session's current generation callable as a function, and it is re-read on every call.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.session.SessionManager

// [MixSquareCollectionPrefillCoordinator] 使用的函数引用，读取当前会话代次。

private class PrefillGenerationReference(private val session: SessionManager) {
    operator fun invoke() = session.currentGeneration()
}
