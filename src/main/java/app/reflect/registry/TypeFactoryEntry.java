/*
 * Immutable pairing of a Class with an a_2 value, both fixed in the constructor.
 */
package app.reflect.registry;

import i.a_2;

public final class TypeFactoryEntry {

    public final Class type;

    public final a_2 factory;

    public TypeFactoryEntry(Class type, a_2 factory) {
        this.type = type;
        this.factory = factory;
    }

}
