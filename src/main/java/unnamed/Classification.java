/*
 * Three verdicts declared SAFE, SUSPICIOUS, PHISHING, so ordinal() and compareTo rise in that
 * order.
 */
package unnamed;

/** The verdict on one SMS. */
public enum Classification {
    SAFE,
    SUSPICIOUS,
    PHISHING
}
