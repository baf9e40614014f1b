/*
 * Runs one Matcher over the input with repeated find() calls and hands out each match as a
 * MatchResult snapshot. After a successful find, the next call resumes at the end of that match.
 */
package unnamed;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/** The matches of a regex in an input, found one after another. */
public final class RegexMatches {

    private final Matcher matcher;

    public RegexMatches(Regex regex, CharSequence input) {
        matcher = regex.nativePattern.matcher(input);
    }

    /** The next match, or null when none is left. */
    public MatchResult next() {
        return matcher.find() ? matcher.toMatchResult() : null;
    }
}
