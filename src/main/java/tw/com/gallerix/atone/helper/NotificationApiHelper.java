/*
 * Wraps the Android O Notification.Builder and NotificationChannel constructors that take channel
 * ids; FcmHelper calls both only on paths where SDK_INT is at least O.
 */
package tw.com.gallerix.atone.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApiHelper {

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
