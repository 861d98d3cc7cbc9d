package functions;

import kotlin.jvm.functions.Function0;

/**
 * A callback with no arguments, as a Kotlin function type so Kotlin calls it as {@code callback()}.
 * The tree also names it callback.VoidCallback and function.VoidCallback; those callers point here.
 */
public interface VoidCallback extends Function0<Object> {
}
