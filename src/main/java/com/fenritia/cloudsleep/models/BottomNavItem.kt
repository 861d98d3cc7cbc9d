/*
 * Holds a title plus two Int icons, one shown selected, one unselected.
 */
package com.fenritia.cloudsleep.models

data class BottomNavItem(
    val title: String,
    val iconSelected: Int,
    val iconUnselected: Int
)
