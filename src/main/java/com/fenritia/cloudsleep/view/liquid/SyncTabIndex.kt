/*
 * Records a newly selected tab index and animates the damped drag animation to it. An unchanged
 * index does nothing.
 */
package com.fenritia.cloudsleep.view.liquid

import androidx.compose.runtime.MutableIntState

internal fun syncTabIndex(
    selectedTabIndex: Int,
    dampedDragAnimation: DampedDragAnimation,
    currentIndex: MutableIntState,
) {
    if (currentIndex.intValue == selectedTabIndex) return
    currentIndex.intValue = selectedTabIndex
    dampedDragAnimation.animateToValue(selectedTabIndex.toFloat())
}
