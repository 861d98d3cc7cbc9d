package sheet

import kotlin.math.roundToInt

/** A bottom sheet's height: its share of the screen plus any extra, never more than the screen. */
object SheetHeightCalculator {
    fun calculateHeight(ratio: Float, screenHeight: Int, extraHeight: Int): Int =
        ((screenHeight * ratio).roundToInt() + extraHeight).coerceIn(1, screenHeight.coerceAtLeast(1))
}
