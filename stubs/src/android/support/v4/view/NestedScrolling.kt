/*
 * Stand-in for the old Android support library's classes (com.android.support, not served by Maven
 * Central) that the served SmartRefreshLayout (io.github.scwang90:refresh-layout-kernel, built against
 * the support library) calls: each is the androidx class of the same name, which took its place.
 */
package android.support.v4.view

import android.view.View
import android.view.ViewGroup

interface NestedScrollingParent : androidx.core.view.NestedScrollingParent

interface NestedScrollingChild : androidx.core.view.NestedScrollingChild

interface ScrollingView : androidx.core.view.ScrollingView

class NestedScrollingParentHelper(viewGroup: ViewGroup) : androidx.core.view.NestedScrollingParentHelper(viewGroup)

class NestedScrollingChildHelper(view: View) : androidx.core.view.NestedScrollingChildHelper(view)

object ViewCompat {
    @JvmStatic
    fun isNestedScrollingEnabled(view: View): Boolean = androidx.core.view.ViewCompat.isNestedScrollingEnabled(view)
}

/** Only tested for (a pager is not a refreshable content). */
abstract class ViewPager(context: android.content.Context) : ViewGroup(context)
