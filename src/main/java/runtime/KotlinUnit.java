package runtime;

import kotlin.Unit;

/**
 * kotlin.Unit for the Java files that return it (also named base.KotlinUnit and unit.KotlinUnit).
 */
public final class KotlinUnit {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private KotlinUnit() {
    }
}
