/*
 * Compiles the pattern once at construction; a malformed pattern throws PatternSyntaxException
 * there.
 */
package unnamed;

import java.util.regex.Pattern;

/** A compiled regular expression. */
public final class Regex {

    public final Pattern nativePattern;

    public Regex(String pattern) {
        nativePattern = Pattern.compile(pattern);
    }
}
