/*
 * Stand-in for the support design library's AppBarLayout and CoordinatorLayout (see
 * android/support/v4/view/NestedScrolling.kt): SmartRefreshLayout only tests whether its parent is one.
 */
package android.support.design.widget

import android.content.Context
import android.widget.LinearLayout
import android.view.ViewGroup

abstract class CoordinatorLayout(context: Context) : ViewGroup(context)

abstract class AppBarLayout(context: Context) : LinearLayout(context) {
    interface OnOffsetChangedListener {
        fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int)
    }

    abstract fun addOnOffsetChangedListener(listener: OnOffsetChangedListener)
}
