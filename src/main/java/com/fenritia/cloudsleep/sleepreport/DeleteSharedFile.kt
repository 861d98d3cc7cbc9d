package com.fenritia.cloudsleep.sleepreport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Deletes the file created for sharing the report. */
internal suspend fun deleteSharedFile(file: File) = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher. Returns false if the file was not deleted.
    file.delete()
}
