/*
 * Picks notification ids. Sinch and OpenTok call types share the fixed id 2000, so a newer call
 * notification replaces the earlier one. All other types draw from a static counter that cycles
 * from 1 to 1001. resetBadge cancels all of this app's notifications.
 */
package tw.com.gallerix.atone.helper;

import android.app.NotificationManager;
import android.content.Context;

import tw.com.gallerix.atone.helper.type.SnsType;

public class NotificationHelper {
    private static String TAG = "NotificationHelper";
    private static int notificationId = 0;

    public NotificationHelper(){

    }

    public static int getNotificationId(int id){
        return id;
    }

    public static int getNotificationId(String type){
        // type must not be null, since equals is called on it.
        if (type.equals(SnsType.openLink)) {
            return getNotificationId();
        } else if (type.equals(SnsType.sinch)) {
            return 2000;
        } else if (type.equals(SnsType.openTokCall)) {
            return 2000;
        } else {
            return getNotificationId();
        }
    }

    public static int getNotificationId(){
        // Values up to 1000 are incremented, so the counter yields 1 through 1001. Starting from 0
        // the first id is 1, and after 1001 the next id is 1.
        if (notificationId <= 1000) {
            notificationId++;
        } else {
            notificationId = 1;
        }
        return notificationId;
    }

    public void addBadge(){}

    public void resetBadge(Context context){
        Logger.log(TAG,"resetBadge");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
