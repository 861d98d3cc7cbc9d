package com.tellalor.data.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.tellalor.data.repository.RepositoryManager
import app.database.DatabaseManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle observer that manages database and repository cleanup.
 */
class DatabaseLifecycleObserver : DefaultLifecycleObserver {

    init {
        // The process lifecycle never dispatches ON_DESTROY, so the databases are closed when the
        // runtime shuts down; the first observer registers the hook.
        if (hookRegistered.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(shutdownHook)
        }
    }
    
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }
    
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }
    
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Databases remain open; they are only closed in onDestroy or at shutdown
    }
    
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        closeAll()
    }

    companion object {
        internal val shutdownHook = Thread(::closeAll)
        private val hookRegistered = AtomicBoolean()

        private fun closeAll() {
            // Clear cached repositories, then close and forget every open database
            RepositoryManager.repositories.clear()
            // Each database is closed before the map is cleared, so no open handle is dropped from it;
            // databases that are already closed are only removed.
            val databases = DatabaseManager.databases
            for (database in databases.values) {
                if (database.isOpen) {
                    database.close()
                }
            }
            databases.clear()
        }
    }
}
