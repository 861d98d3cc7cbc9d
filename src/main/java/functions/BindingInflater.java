package functions;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function (Kotlin's Function1) that Java classes implement. The tree also names it
 * callback.BindingInflater and app.binding.BindingInflater; those callers point here.
 */
public interface BindingInflater extends Function1<Object, Object> {
}
