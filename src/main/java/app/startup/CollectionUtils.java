/*
 * Builds read-only string sets. Duplicate arguments collapse, so setOf("a", "a", "b") has two
 * elements, and setOf() is empty.
 */
package app.startup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {}

    /** An unmodifiable set of the given values. */
    public static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
