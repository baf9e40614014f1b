/*
 * Substring search on the text's String form; a null text or word throws NullPointerException.
 */
package unnamed;

public final class TextSearch {

    private TextSearch() {}

    /** Whether word occurs in text, case-sensitively. */
    public static boolean contains(CharSequence text, CharSequence word) {
        return text.toString().contains(word);
    }
}
