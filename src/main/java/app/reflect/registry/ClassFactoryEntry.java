/*
 * Immutable pairing of a Class with an i_2 value, both fixed in the constructor.
 */
package app.reflect.registry;

import i.i_2;

public final class ClassFactoryEntry {
    public final Class type;

    public final i_2 factory;

    public ClassFactoryEntry(Class type, i_2 factory) {
        this.type = type;
        this.factory = factory;
    }

}
