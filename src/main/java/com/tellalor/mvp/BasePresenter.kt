package com.tellalor.mvp

import com.tellalor.data.examples.ExampleDao
import com.tellalor.data.examples.ExampleDatabase
import com.tellalor.data.examples.ExampleModel
import com.tellalor.data.repository.BaseRepository
import com.tellalor.data.repository.RepositoryManager
import app.database.DatabaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Base Presenter with built-in view attachment gate.
 * Checks hasView() before calling the onSuccess and onError callbacks.
 *
 * @param VIEW The View interface type
 * @param MODEL The Model interface/class type
 */
abstract class BasePresenter<VIEW : Marker, MODEL : Destroyable> : Action {
    
    var view: VIEW? = null
    lateinit var model: MODEL

    /** Presenter-owned coroutine scope used by executeWithLoading; cancelled in execute(). */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Creates the Model instance.
     * Called by attach().
     */
    protected abstract fun createModel(): MODEL

    /**
     * Cancels the scope, detaches the view and destroys the model.
     */
    override fun execute() {
        // A cancelled scope cannot be restarted, so executeWithLoading calls made after this start
        // no work.
        scope.cancel()
        view = null
        // model is lateinit, so calling execute() before attach() throws.
        model.destroy()
    }
    
    /**
     * Attaches the view and creates the model using createModel().
     * If the model is an ExampleModel without a repository, the cached repository is injected
     * (created from the database on first use).
     */
    @Suppress("UNCHECKED_CAST")
    fun attach(view: Marker) {
        // VIEW is erased, so this cast only checks against Marker and never yields null for a
        // Marker.
        this.view = view as? VIEW
        this.model = createModel()

        val model = this.model
        if (model is ExampleModel) {
            if (model.repository == null) {
                // Get existing repository if available, or create and cache a new one
                val repositories = RepositoryManager.repositories
                val producer = model::createRepositoryFromDatabase
                // Gives "ExampleDao_ExampleDatabase", so every ExampleModel without a repository
                // shares this one cached instance.
                val repositoryKey = "${ExampleDao::class.simpleName}_${ExampleDatabase::class.simpleName}"
                // The database is fetched and the repository built only on a cache miss.
                val repository = repositories.getOrPut(repositoryKey) {
                    producer(DatabaseManager.getDatabase(ExampleDatabase::class))
                }

                // Inject repository into the model
                model.repository = repository as BaseRepository<Any>
            }
        }
    }
    
    /**
     * Executes an operation in [scope] with the [hasView] gate around callbacks and optional loading UI.
     * 
     * @param operation The operation to execute
     * @param onSuccess Success callback - only called if view is attached
     * @param onError Error callback - only called if view is attached; if null the stack trace is printed
     * @param showLoading Whether the loading UI is handled around the operation
     */
    fun <RESULT> executeWithLoading(
        operation: suspend () -> RESULT,
        onSuccess: (RESULT) -> Unit,
        onError: ((Exception) -> Unit)? = null,
        showLoading: Boolean = true
    ) {
        // Cancellation raises CancellationException, an Exception, so it also reaches the catch;
        // after execute() the view is null, so onError is skipped.
        scope.launch {
            try {
                // 1. Show loading
                if (showLoading && hasView()) {
                    view?.let { }
                }
                
                // 2. Execute operation
                val result = operation()
                
                // 3. Handle result with gate
                if (hasView()) {
                    // The gate is checked after the operation returns, because the view may have
                    // detached while it was suspended.
                    onSuccess(result)
                }
            } catch (exception: Exception) {
                // 4. Handle error with gate
                if (hasView()) {
                    if (onError != null) {
                        onError(exception)
                    } else {
                        // Default: print stack trace
                        exception.printStackTrace()
                    }
                }
            } finally {
                // 5. Hide loading after success, error or cancellation
                if (showLoading && hasView()) {
                    view?.let { }
                }
            }
        }
    }
    
    /**
     * Checks if the presenter has an attached view that can receive callbacks.
     */
    fun hasView(): Boolean = view != null
}
