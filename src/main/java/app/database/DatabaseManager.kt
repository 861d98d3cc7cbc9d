/*
 * Keeps one Room database per database class in a process-wide concurrent map and builds it on
 * first request. getDatabase turns the class name into a cache key, takes the context from the
 * argument or AppContextHolder, and builds with any migrations and write-ahead logging before
 * storing the result. obtain is the same call with every argument required.
 */
package app.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import appcontext.AppContextHolder
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DatabaseManager {

    val databases = ConcurrentHashMap<String, RoomDatabase>()

    /**
     * Opens [kClass] with [migrations] on first use and returns the cached instance afterwards.
     * [version] is the schema version the caller was written for; Room takes the version from the
     * database class itself.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : RoomDatabase> getDatabase(
        kClass: KClass<T>,
        migrations: Array<Migration> = emptyArray(),
        context: Context? = null,
        version: Int = 0,
    ): T {
        // Cache key example: a class named NotesDb is cached under NotesDb_app_database.
        val databaseName = kClass.simpleName + "_app_database"
        return (databases[databaseName] ?: let {
            val caller = context ?: AppContextHolder.context ?: throw IllegalStateException("Context not available. Make sure BaseApplication is initialized.")
            // Using the application context keeps the cached database from holding on to an
            // activity.
            val appContext = caller.applicationContext
            // The Room file name is app_database for every class; only the map key differs per
            // class.
            val builder = Room.databaseBuilder(appContext, kClass.java, "app_database")
            if (migrations.isNotEmpty()) {
                builder.addMigrations(*migrations)
            }
            builder.setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            val database = builder.build()
            // If another thread stored an instance first, putIfAbsent returns that one, so callers
            // share a single instance per key.
            databases.putIfAbsent(databaseName, database) ?: database
        }) as T
    }

    fun <T : RoomDatabase> obtain(kClass: KClass<T>, migrations: Array<Migration>, context: Context, version: Int): T =
        getDatabase(kClass, migrations, context, version)

    init {
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }
}
