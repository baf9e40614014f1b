/*
 * Views an array as a fixed-size List: set writes through to the array, while add and remove
 * throw.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayCollections {

    private ArrayCollections() {}

    /** The array as a fixed-size List backed by it. */
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
