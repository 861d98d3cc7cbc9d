package com.tellalor.data.examples

import kotlinx.coroutines.flow.Flow

/** The sample models' DAO (see UserFragment). */
interface ExampleDao {
    fun observeActiveUsers(): Flow<List<Any>>
}
