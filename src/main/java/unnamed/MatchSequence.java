/*
 * Turns a RegexMatches into an Iterable whose iterator pulls matches lazily through next() and
 * stops at the first null. All iterators share the one matcher behind it, so its position carries
 * over between walks.
 */
package unnamed;

import java.util.Iterator;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.stream.Stream;

/** The matches of a RegexMatches as a sequence, which can be walked once. */
public final class MatchSequence implements Iterable<MatchResult> {

    private final RegexMatches matches;

    public MatchSequence(RegexMatches matches) {
        this.matches = matches;
    }

    @Override
    public Iterator<MatchResult> iterator() {
        return Stream.generate(matches::next).takeWhile(Objects::nonNull).iterator();
    }
}
