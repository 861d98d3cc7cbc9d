/*
 * Stand-in for the support library's RecyclerView (see android/support/v4/view/NestedScrolling.kt):
 * SmartRefreshLayout only tests for it and flings it; the app's lists are androidx RecyclerViews.
 */
package android.support.v7.widget

import android.content.Context
import android.view.ViewGroup

abstract class RecyclerView(context: Context) : ViewGroup(context) {
    abstract fun fling(velocityX: Int, velocityY: Int): Boolean
}
