package com.fenritia.cloudsleep.models

/**
 * All fields are var; changing one changes hashCode, breaking lookups in hashed collections.
 */
data class CounterDownBean(
    var id: Int,
    var minutes: Int,
    var timeDes: String
) {
    /** A countdown row of [minutes]; 0 is the custom entry. */
    constructor(minutes: Int) : this(minutes, minutes, if (minutes == 0) "自定义" else "$minutes 分钟")

}
