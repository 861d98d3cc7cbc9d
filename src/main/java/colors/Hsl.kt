/*
 * Converts packed colour ints to Hsl and back through AndroidX ColorUtils; the round trip keeps
 * red, green and blue, and the result is opaque.
 */
package colors

import androidx.core.graphics.ColorUtils

/** A colour as hue (0..360), saturation and lightness (0..1). */
data class Hsl(val hue: Float, val saturation: Float, val lightness: Float)

fun toHsl(color: Int): Hsl {
    val out = FloatArray(3)
    ColorUtils.colorToHSL(color, out)
    return Hsl(out[0], out[1], out[2])
}

fun hslToColor(hue: Float, saturation: Float, lightness: Float): Int =
    ColorUtils.HSLToColor(floatArrayOf(hue, saturation, lightness))
