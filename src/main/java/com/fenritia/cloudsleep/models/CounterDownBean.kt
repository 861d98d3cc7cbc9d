package com.fenritia.cloudsleep.models

/**
 * All fields are var; changing one changes hashCode, breaking lookups in hashed collections.
 */
data class CounterDownBean(
    var id: Int,
    var minutes: Int,
    var timeDes: String
) {

}
