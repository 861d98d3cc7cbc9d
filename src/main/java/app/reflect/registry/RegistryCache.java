/*
 * Holds a map of entries and an atomic reference to the last entry. It also holds one shared
 * EMPTY_ENTRY, built once in the static initializer from Object.class types with a single-element
 * list wrapping an h_2 that has an empty list.
 */
package app.reflect.registry;

import androidx.collection.ArrayMap;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import k.h_2;
import k.u;

public final class RegistryCache {

    public static final u EMPTY_ENTRY;

    public final ArrayMap entries = new ArrayMap();

    public final AtomicReference lastEntry = new AtomicReference();
    static {
        h_2 lookUpEntry = new h_2(Object.class, Object.class, Object.class, Collections.EMPTY_LIST, new w.d(0), null);
        EMPTY_ENTRY = new u(Object.class, Object.class, Object.class, Collections.singletonList(lookUpEntry), null);
    }


}
