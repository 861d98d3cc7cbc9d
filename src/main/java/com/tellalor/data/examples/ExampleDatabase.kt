package com.tellalor.data.examples

import androidx.room.RoomDatabase

/** The sample models' database (see [ExampleModel]). */
abstract class ExampleDatabase : RoomDatabase()
