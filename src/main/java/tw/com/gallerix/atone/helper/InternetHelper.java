/*
 * Listens for connectivity broadcasts. registerConnectivityReceiver stores a callback and
 * registers for CONNECTIVITY_ACTION. Each broadcast then runs checkInternet and calls either
 * connectionWithInternet or connectionWithoutInternet. unregisterConnectivityReceiver clears the
 * callback before unregistering, and onReceive checks it for null. isChangeConnectionType compares
 * the current "wifi", "mobile" or "none" type with the last type that was not "none". That last
 * type is kept in a static field shared by all instances, while the ConnectivityManager is fetched
 * lazily and cached per instance.
 */
package tw.com.gallerix.atone.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import tw.com.gallerix.atone.helper.type.InternetHelperCallback;

public class InternetHelper extends BroadcastReceiver {
    private static final String TAG = "InternetHelper";
    private InternetHelperCallback ihCallback;
    private ConnectivityManager cm;
    /**
     * Static, so the last seen type is shared across instances; it is only ever set to "wifi" or
     * "mobile".
     */
    private static String previousConnectionType;

    public InternetHelper(){
    }

    /**
     * Nothing is compared with the previous broadcast, so the same callback can run for several
     * broadcasts in a row.
     */
    public void onReceive(Context context, final Intent intent) {
        boolean currentConnectStatus = checkInternet(context);

        Log.v(TAG, "onReceive @ InternetHelper:" + currentConnectStatus);

        if (currentConnectStatus) {
            if (ihCallback != null) {
                Log.v(TAG, "isConnected == true");
                ihCallback.connectionWithInternet();
            }
        } else {
            if (ihCallback != null) {
                Log.v(TAG, "isConnected == false");
                ihCallback.connectionWithoutInternet();
            }
        }
    }

    /**
     * Determine if I have switched between 4g and wifi/wifi and 4g.
     * @param context
     * @return
     */
    public boolean isChangeConnectionType(Context context){
        // Example: with a previous type of "wifi", a current "mobile" returns true and stores
        // "mobile". A later "none" also returns true but keeps "mobile", so a following "mobile"
        // returns false.
        boolean valueToReturn = false;
        String current = getConnectionType(context);

        Log.v(TAG, "*** * this.previousConnectionType:" + this.previousConnectionType);

        Log.v(TAG, "*** * current:" + current);

        // The first call only records the type and returns false.
        if (this.previousConnectionType == null) {
            // 第一次取得連線類型，不算切換
        } else {
            if (this.previousConnectionType !=null) {
                if (!current.equals(this.previousConnectionType)) {
                    valueToReturn = true;
                }
            } else {
                if (!current.equals(this.previousConnectionType)) {
                    valueToReturn = true;
                }
            }
        }
        // "none" is never stored, so losing the connection does not erase the last real type.
        if(!current.equals("none")) {
            this.previousConnectionType = current;
        }
        return valueToReturn;
    }

    /**
     * Returns "wifi" or "mobile" only for a connected network of that type; a connected network of
     * any other type, or no connected network at all, gives "none".
     */
    private String getConnectionType(Context context){
        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.isConnected()){
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    Logger.log(TAG, "WIFI");
                    // connected to wifi
                    return "wifi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Logger.log(TAG, "MOBILE");
                    // connected to the mobile provider's data plan
                    return "mobile";

                }
            }
            return "none";

        } else {
            Logger.log(TAG, "NO CONNECTION");
            return "none";
        }
    }

    /**
     * Any connected network counts here, so a connected network of another type, such as ethernet,
     * returns true while getConnectionType reports "none".
     */
    public boolean checkInternet(Context context) {
        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if(activeNetwork.isConnected()){
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    Logger.log(TAG, "WIFI");
                    // connected to wifi
                    return true;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Logger.log(TAG, "MOBILE");
                    // connected to the mobile provider's data plan
                }
                return true;
            }
            return false;
        } else {
            Logger.log(TAG, "NO CONNECTION");
            return false;
        }
    }

    public void registerConnectivityReceiver(Context context, InternetHelperCallback ihCallback){
        Logger.log(TAG,"InternetHelper: registerConnectivityReceiver");
        // Stored before registering so that the first delivered broadcast already finds the
        // callback.
        this.ihCallback =ihCallback;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void unregisterConnectivityReceiver(Context context){
        Logger.log(TAG,"InternetHelper: unregisterConnectivityReceiver");
        ihCallback =null;
        // unregisterReceiver throws IllegalArgumentException when this receiver is not registered
        // on that context, so call it only after registerConnectivityReceiver.
        context.unregisterReceiver(this);
    }
}
