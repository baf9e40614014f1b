/*
 * Fetches the NotificationManager once from the Context given at construction and posts every
 * notification through it. The tag and id together pick the slot, so a second post with both equal
 * replaces what is shown instead of adding a notification.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts notifications through the system's NotificationManager. */
public final class NotificationPoster {

    private final NotificationManager manager;

    public NotificationPoster(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts the notification; one with the same tag and id replaces it. */
    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
