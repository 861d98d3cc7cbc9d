package functions;

import kotlin.jvm.functions.Function2;

/**
 * A two-argument function (Kotlin's Function2), such as an adapter's item callback. The tree also
 * names it callback.AdapterListener and listener.AdapterListener; those callers point here.
 */
public interface AdapterListener extends Function2<Object, Object, Object> {
}
