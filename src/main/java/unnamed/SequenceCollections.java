/*
 * Copies every item an Iterable yields, in order, into a new mutable ArrayList, walking the
 * sequence once.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class SequenceCollections {

    private SequenceCollections() {}

    /** The sequence's items, in order. */
    public static <T> List<T> toList(Iterable<T> sequence) {
        List<T> list = new ArrayList<>();
        sequence.forEach(list::add);
        return list;
    }
}
