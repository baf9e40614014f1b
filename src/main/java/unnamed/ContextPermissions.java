/*
 * Asks the given Context about one permission for the calling app's own process and returns
 * PackageManager's granted or denied constant.
 */
package unnamed;

import android.content.Context;

public final class ContextPermissions {

    private ContextPermissions() {}

    /** The permission's state (PackageManager.PERMISSION_GRANTED or _DENIED) for this app's own process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
