/*
 * Reports whether a generation value taken earlier still matches the session's current one.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.session.SessionManager

private class PrefillIsCurrentReference(private val session: SessionManager) {
    operator fun invoke(generation: Long) = session.isCurrent(generation)
}
