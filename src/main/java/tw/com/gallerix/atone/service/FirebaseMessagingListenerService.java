/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages go straight to FcmHelper. A new
 * device token is saved locally and then passed on through the shared pool's endpoint setup.
 */
package tw.com.gallerix.atone.service;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tw.com.gallerix.atone.helper.FcmHelper;
import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.AppHelper;

public class FirebaseMessagingListenerService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessageService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.log(TAG,"onMessageReceived @ FirebaseMessagingListenerService");
        new FcmHelper(this).onMessageReceivedProcess(message);
    }

    @Override
    public void onNewToken(String token) {
        Logger.log(TAG,"onNewToken");
        super.onNewToken(token);
        try {
            //refresh token
            synchronized (FirebaseMessagingListenerService.this) {
                LocalDataHelper localDataHelper = new LocalDataHelper(this);
                String userUid = localDataHelper.getString("authUserUid");
                Logger.log(TAG,"userUid:" + userUid);
                // The token is stored twice, once under a key suffixed with the signed-in user's
                // uid (for uid "u1", "deviceTokenu1") and once under the plain key.
                localDataHelper.setValue("deviceToken" + userUid,token);
                localDataHelper.setValue("deviceToken",token);
                new AppHelper().getSharePool(this).setEndpointProcess(this);
            }
        }catch (Exception e){
            Log.e("test", "Failed to complete token refresh", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
