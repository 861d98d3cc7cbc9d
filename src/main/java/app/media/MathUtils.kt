package app.media

/**
 * Volume arithmetic shared by the player classes.
 */
object MathUtils {
    /** Keeps a volume within 0..1. */
    fun clamp(value: Float): Float = value.coerceIn(0f, 1f)
}
