package app.database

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

    @Suppress("UNCHECKED_CAST")
    fun <T : RoomDatabase> getDatabase(kClass: KClass<T>): T {
        val migrations = emptyArray<Migration>()
        // The cache key uses the class's simple name.
        val databaseName = kClass.simpleName + "_app_database"
        return (databases[databaseName] ?: let {
            val context = AppContextHolder.context ?: throw IllegalStateException("Context not available. Make sure BaseApplication is initialized.")
            val appContext = context.applicationContext
            // The file name is fixed, so every database class opens the same "app_database" file.
            val builder = Room.databaseBuilder(appContext, kClass.java, "app_database")
            if (migrations.isNotEmpty()) {
                builder.addMigrations(*migrations)
            }
            builder.setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            val database = builder.build()
            // If two threads build at once, the first stored instance wins and is returned to
            // both.
            databases.putIfAbsent(databaseName, database) ?: database
        }) as T
    }

    init {
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }
}
