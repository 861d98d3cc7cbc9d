package com.fenritia.cloudsleep.database

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import com.tellalor.data.lifecycle.DatabaseLifecycleObserver
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test opens the app's database in its own Robolectric file system; DatabaseManager's cache
 * outlives a test, so the app's close path empties it before and after each one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class DatabaseTestSupport {

    /** A test class run before this one may have left its databases open. */
    @Before
    fun closeLeftOverDatabases() = closeDatabases()

    @After
    fun closeDatabases() {
        DatabaseLifecycleObserver().onDestroy(ProcessLifecycleOwner.get())
    }

    /** Observes until a value matches; Room computes on its own threads and posts to the main looper. */
    fun <T> LiveData<T>.awaitValue(matches: (T) -> Boolean): T {
        var seen: T? = null
        val observer = Observer<T> { seen = it }
        observeForever(observer)
        try {
            val deadline = System.currentTimeMillis() + 5_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                seen?.let { if (matches(it)) return it }
                check(System.currentTimeMillis() < deadline) { "no matching value, last: $seen" }
                Thread.sleep(10)
            }
        } finally {
            removeObserver(observer)
        }
    }
}
