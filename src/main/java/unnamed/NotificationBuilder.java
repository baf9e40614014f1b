/*
 * Gathers a notification's title, text, priority, tap intent, optional expanded text and flags,
 * then build() turns them into a Notification on one channel through Notification.Builder. The
 * public notification field serves only as a holder: build reads its icon and ORs its flags into
 * the new notification, so both must be set before build is called. setFlag edits those held
 * flags, and limitText is a separate helper for trimming text first.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Collects a notification's parts in public fields and builds it on one channel. The caller sets
 * the icon and the flags on {@link #notification}.
 */
public final class NotificationBuilder {

    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public PendingIntent contentIntent;

    private final Context context;
    private final String channelId;
    private ExpandedTextStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public void setStyle(ExpandedTextStyle style) {
        this.style = style;
    }

    /** Sets or clears the mask's bits in the notification's flags. */
    public void setFlag(int mask, boolean on) {
        // For flags 0b0110 and mask 0b0010, on leaves 0b0110 and off gives 0b0100; other bits are
        // untouched.
        notification.flags = on ? notification.flags | mask : notification.flags & ~mask;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(priority)
            .setContentIntent(contentIntent);
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        Notification built = builder.build();
        // The Builder's own flags are kept and the caller's bits, such as ongoing or auto-cancel,
        // are added on top.
        built.flags |= notification.flags;
        return built;
    }

    /** The text cut to at most 5120 characters; null stays null. */
    public static CharSequence limitText(CharSequence text) {
        // A 6000-character text comes back as its first 5120 characters; a 5120-character text is
        // returned as it is.
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }
}
