package com.fenritia.cloudsleep.useraudio.data

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock

/** Remove this caller's own entry, leaving any other candidate that replaced it in place. */
internal suspend fun releaseSingleFlight(
    repository: UserAudioRepository,
    identity: UserAudioIdentity,
    candidate: Deferred<*>,
) {
    // Check and remove run under the repository mutex, so a concurrent replacement cannot slip
    // between them.
    repository.mutex.withLock {
        if (repository.inFlight[identity] === candidate) repository.inFlight.remove(identity)
    }
}
