package app.database

import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * The open delegate of a hand-written Room database of version 1 (what Room's compiler would
 * generate): creates [create]'s tables and Room's master table with [hash], drops [tables], and
 * starts the database's invalidation tracker through [onOpen].
 */
fun plainOpenDelegate(
    hash: String,
    create: List<String>,
    tables: Array<String>,
    onOpen: (SQLiteConnection) -> Unit,
): RoomOpenDelegate = object : RoomOpenDelegate(1, hash, hash) {
    override fun createAllTables(connection: SQLiteConnection) {
        create.forEach { connection.execSQL(it) }
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$hash')")
    }

    override fun dropAllTables(connection: SQLiteConnection) {
        tables.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
    }

    override fun onCreate(connection: SQLiteConnection) = Unit

    override fun onOpen(connection: SQLiteConnection) = onOpen.invoke(connection)

    override fun onPreMigrate(connection: SQLiteConnection) = Unit

    override fun onPostMigrate(connection: SQLiteConnection) = Unit

    override fun onValidateSchema(connection: SQLiteConnection) = ValidationResult(true, null)
}
