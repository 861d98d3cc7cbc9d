/*
 * Holds a single mutable asset URL as its only property.
 */
package com.fenritia.cloudsleep.models

data class SceneVideoBean(
    var assetUrl: String
)
