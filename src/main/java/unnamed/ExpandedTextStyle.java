package unnamed;

/** A notification style that shows bigText in full when the notification is expanded. */
public final class ExpandedTextStyle {

    public CharSequence bigText;

    /** The argument is taken for the callers' form; the style has no options. */
    public ExpandedTextStyle(int options) {
    }
}
