/* Stand-in for the support library's ContextCompat (see android/support/v4/view/NestedScrolling.kt). */
package android.support.v4.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = androidx.core.content.ContextCompat.getColor(context, id)
}
