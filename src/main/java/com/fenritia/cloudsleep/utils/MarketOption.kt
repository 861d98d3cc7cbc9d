/*
 * Pairs a package name with a list of URI templates.
 */
package com.fenritia.cloudsleep.utils

data class MarketOption(
    val packageName: String,
    val uriTemplates: List<*>
)
