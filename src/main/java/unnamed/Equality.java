/*
 * Compares two values through Objects.equals, so callers need no null check and a null never
 * equals a non-null.
 */
package unnamed;

import java.util.Objects;

public final class Equality {

    private Equality() {}

    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
