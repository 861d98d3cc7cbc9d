package com.fenritia.cloudsleep.session

import java.util.concurrent.atomic.AtomicReference

/** Who is changing the session now; requests are refused while anyone but IDLE holds it. */
class SessionTransitionGate {

    enum class Owner { IDLE, EXPLICIT_LOGOUT }

    val currentOwner = AtomicReference(Owner.IDLE)

    /** Runs [block] as the explicit logout, holding the gate until it ends. */
    suspend fun <T> runExplicitLogout(block: suspend () -> T): T {
        check(currentOwner.compareAndSet(Owner.IDLE, Owner.EXPLICIT_LOGOUT)) { "session is already changing" }
        try {
            return block()
        } finally {
            currentOwner.set(Owner.IDLE)
        }
    }
}
