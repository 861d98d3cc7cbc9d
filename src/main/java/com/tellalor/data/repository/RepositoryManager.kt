package com.tellalor.data.repository

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide cache of repositories, keyed by "<Dao>_<Database>"; BasePresenter fills it and
 * DatabaseLifecycleObserver clears it when the databases close.
 */
object RepositoryManager {
    val repositories: MutableMap<String, Any> = ConcurrentHashMap()
}
