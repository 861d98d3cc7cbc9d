package com.tellalor.data.examples

import androidx.room.RoomDatabase
import com.tellalor.data.repository.BaseRepository
import com.tellalor.mvp.Destroyable

/**
 * The data layer's sample model (see UserFragment): a model without a repository gets one from
 * [ExampleDatabase] through BasePresenter.attach, built by [createRepositoryFromDatabase].
 */
abstract class ExampleModel : Destroyable {

    var repository: BaseRepository<Any>? = null

    abstract fun createRepositoryFromDatabase(database: RoomDatabase): BaseRepository<Any>

    override fun destroy() {
        repository = null
    }
}
