/*
 * Holds the update-notes payload that Gson fills from the response, with defaults for fields the
 * JSON omits.
 */
package com.fenritia.cloudsleep.update

import androidx.annotation.Keep

@Keep
data class AppUpdateNotesConfig(
    val available: Boolean = false,
    val platform: String = "",
    val targetVersion: String = "",
    val serverTimeMs: Long = 0,
    val configRevision: Long? = null,
    val dialogTitle: String? = null,
    val sectionTitle: String? = null,
    val summary: String? = null,
    val primaryButtonText: String? = null,
    val items: List<AppUpdateNotesItem>? = null,
)
