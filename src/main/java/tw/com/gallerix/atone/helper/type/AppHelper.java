/*
 * Gets the app's MyApplication by casting the context's application context, and reaches its
 * SharePool through it.
 */
package tw.com.gallerix.atone.helper.type;

import android.content.Context;

import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.data.SharePool;

public class AppHelper {

    public AppHelper(){
    }

    public MyApplication getMyApplication(Context context) {
        // Throws ClassCastException if the application is not a MyApplication.
        return (MyApplication) context.getApplicationContext();
    }

    public SharePool getSharePool(Context context) {
        return getMyApplication(context).getSharePool();
    }

}
