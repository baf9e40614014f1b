/*
 * Extracts one capture group from each match for use as a MappedSequence mapper; a group that took
 * no part in the match yields null.
 */
package unnamed;

import java.util.function.Function;
import java.util.regex.MatchResult;

/** Maps a match to one of its groups. */
public final class SequenceMapper implements Function<MatchResult, String> {

    private final int group;

    public SequenceMapper(int group) {
        this.group = group;
    }

    @Override
    public String apply(MatchResult match) {
        return match.group(group);
    }
}
