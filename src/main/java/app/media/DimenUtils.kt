package app.media

import android.content.res.Resources
import kotlin.math.roundToInt

/** dp to pixels at the screen's density. */
object DimenUtils {

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun dp(dp: Int): Int = dpToPx(dp)
}
