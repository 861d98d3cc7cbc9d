package com.tellalor.data.db

import androidx.room.RoomDatabase

/**
 * Base of the app's Room databases; DatabaseManager opens and caches them by class.
 */
abstract class BaseDatabase : RoomDatabase()
