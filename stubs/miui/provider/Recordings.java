package miui.provider;

import android.content.Context;

/**
 * Stand-in for the phone maker's framework provider of recordings: the unread count of each
 * recording type is kept in the app's preferences.
 */
public class Recordings {
    private static final String PREFS = "recordings";

    public static int getNotificationUnreadCount(Context context, String type) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(type, 0);
    }

    public static void setNotificationUnreadCount(Context context, String type, int count,
            String filePath) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(type, count).apply();
    }
}
