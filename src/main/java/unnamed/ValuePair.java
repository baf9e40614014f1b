/*
 * Holds two values in final fields; either may be null, and equality is the default identity
 * check.
 */
package unnamed;

/** Two values, the first used as a key by Maps.mapOf. */
public final class ValuePair {

    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
