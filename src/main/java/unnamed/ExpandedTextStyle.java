/*
 * Holds only the text that NotificationBuilder.build copies into a Notification.BigTextStyle.
 */
package unnamed;

/** A notification style that shows bigText in full when the notification is expanded. */
public final class ExpandedTextStyle {

    public CharSequence bigText;
}
