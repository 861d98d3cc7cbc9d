/*
 * Builds Room Migration objects for one version step: each factory captures its arguments in an
 * anonymous Migration, and Room later calls migrate with the open database. The column, create,
 * drop and rename factories run one SQL statement per list or map entry, in iteration order. The
 * custom factory instead runs a caller-supplied lambda inside a transaction it opens itself.
 */
package com.tellalor.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Fábrica de migrations de Room.
 */
object DatabaseMigrations {

    /**
     * Crea una migration para añadir nuevas columnas.
     */
    fun createAddColumnsMigration(
        startVersion: Int,
        endVersion: Int,
        tableName: String,
        columnDefinitions: List<String>
    ): Migration = object : Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {
            // Each definition becomes its own ALTER TABLE statement, so an empty list changes
            // nothing.
            columnDefinitions.forEach { column ->
                database.execSQL("ALTER TABLE $tableName ADD COLUMN $column")
            }
        }
    }

    /**
     * Crea una migration para añadir nuevas tablas.
     */
    fun createAddTablesMigration(
        startVersion: Int,
        endVersion: Int,
        createStatements: List<String>
    ): Migration = object : Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {
            // Statements run in list order, so a table that a later statement references must
            // appear earlier in the list.
            createStatements.forEach { statement ->
                database.execSQL(statement)
            }
        }
    }

    /**
     * Crea una migration personalizada que se ejecuta dentro de una transacción.
     */
    fun createCustomMigration(
        startVersion: Int,
        endVersion: Int,
        migration: (SupportSQLiteDatabase) -> Unit
    ): Migration = object : Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {
            database.beginTransaction()
            try {
                migration(database)
                // This is reached only if the lambda returns; if it throws, endTransaction rolls
                // the changes back and the exception propagates.
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * Crea una migration para eliminar tablas obsoletas.
     */
    fun createDropTablesMigration(
        startVersion: Int,
        endVersion: Int,
        tableNames: List<String>
    ): Migration = object : Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {
            // IF EXISTS lets an absent name pass without failing the migration.
            tableNames.forEach { tableName ->
                database.execSQL("DROP TABLE IF EXISTS $tableName")
            }
        }
    }

    /**
     * Crea una migration para renombrar tablas (nombre antiguo -> nombre nuevo).
     */
    fun createRenameTablesMigration(
        startVersion: Int,
        endVersion: Int,
        renames: Map<String, String>
    ): Migration = object : Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {
            // Order matters: with renames of b to c followed by a to b, b is moved out of the way
            // before a takes its name.
            renames.forEach { (oldName, newName) ->
                database.execSQL("ALTER TABLE $oldName RENAME TO $newName")
            }
        }
    }
}
