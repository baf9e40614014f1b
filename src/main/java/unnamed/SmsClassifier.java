/*
 * Fixed scoring data: two compiled patterns and four immutable word lists, built once when the
 * class loads and holding no state after that.
 */
package unnamed;

import java.util.List;

/** The patterns and word lists that SmsReceiver scores a message with. */
public final class SmsClassifier {

    private SmsClassifier() {}

    /** http://, https:// and www. links, case-insensitive; group 2 is the whole URL. */
    public static final Regex URL_REGEX = new Regex("(?i)(^|[^a-z0-9.])((?:https?://|www\\.)\\S+)");

    /** A personal Iranian mobile number, +989… or 09…, as the whole sender. */
    public static final Regex SENDER_REGEX = new Regex("(\\+98|0)9\\d{9}");

    /** Blocked, urgent, winner, prize, password, verification code, identity check, fine, summons. */
    public static final List<String> SUSPICIOUS_KEYWORDS = List.of(
        "\u0645\u0633\u062f\u0648\u062f", "\u0641\u0648\u0631\u06cc", "\u0628\u0631\u0646\u062f\u0647",
        "\u062c\u0627\u06cc\u0632\u0647", "\u0631\u0645\u0632", "\u06a9\u062f \u062a\u0627\u06cc\u06cc\u062f",
        "\u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a", "\u062c\u0631\u06cc\u0645\u0647",
        "\u0627\u0628\u0644\u0627\u063a\u06cc\u0647");

    /** Phrases that send the reader to a link or a page. */
    public static final List<String> SUSPICIOUS_DOMAIN_PHRASES = List.of(
        "\u0648\u0627\u0631\u062f \u0644\u06cc\u0646\u06a9", "\u0644\u06cc\u0646\u06a9 \u0632\u06cc\u0631",
        "\u0631\u0648\u06cc \u0644\u06cc\u0646\u06a9", "\u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f",
        "\u0648\u0627\u0631\u062f \u0633\u0627\u06cc\u062a", "\u0628\u0647 \u0622\u062f\u0631\u0633");

    /** Card, account, deposit, withdrawal, balance, toman, rial. */
    public static final List<String> PERSIAN_FINANCIAL_KEYWORDS = List.of(
        "\u06a9\u0627\u0631\u062a", "\u062d\u0633\u0627\u0628", "\u0648\u0627\u0631\u06cc\u0632",
        "\u0628\u0631\u062f\u0627\u0634\u062a", "\u0645\u0648\u062c\u0648\u062f\u06cc", "\u062a\u0648\u0645\u0627\u0646",
        "\u0631\u06cc\u0627\u0644");

    /** Sender prefixes of banks' and operators' short codes. */
    public static final List<String> TRUSTED_SENDERS = List.of("+98700", "700", "+9820000", "20000", "9990");
}
