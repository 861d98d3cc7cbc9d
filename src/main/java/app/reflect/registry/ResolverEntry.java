/*
 * Immutable record of a source class, a target class and the h_2 value tied to that pair, all set
 * once in the constructor.
 */
package app.reflect.registry;

import i.h_2;

public final class ResolverEntry {

    public final Class sourceClass;

    public final Class targetClass;

    public final h_2 resolver;

    public ResolverEntry(Class sourceClass, Class targetClass, h_2 resolver) {
        this.sourceClass = sourceClass;
        this.targetClass = targetClass;
        this.resolver = resolver;
    }

}
