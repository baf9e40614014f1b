/*
 * Applies a mapper to the items of a source Iterable only while they are walked. Each call to
 * iterator() opens a fresh stream over the source, so the mapper runs again on every walk and sees
 * whatever the source yields at that time.
 */
package unnamed;

import java.util.Iterator;
import java.util.function.Function;
import java.util.stream.StreamSupport;

/** A sequence whose items are mapped lazily, as they are walked. */
public final class MappedSequence<T, R> implements Iterable<R> {

    private final Iterable<T> source;
    private final Function<? super T, ? extends R> mapper;

    public MappedSequence(Iterable<T> source, Function<? super T, ? extends R> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public Iterator<R> iterator() {
        return StreamSupport.stream(source.spliterator(), false).<R>map(mapper).iterator();
    }
}
