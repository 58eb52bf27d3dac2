/*
 * Handles only Firebase token refreshes. The new token is saved under a user-specific key and a
 * plain key, then the shared pool's endpoint setup runs. Any failure is logged and recorded to
 * Crashlytics.
 */
package tw.com.gallerix.atone.service;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;

import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.AppHelper;

public class MyInstanceIDListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyInstanceIDListener";

    @Override
    public void onNewToken(String token) {
        Logger.log(TAG,"onNewToken");
        super.onNewToken(token);
        try {
            //refresh token
            synchronized (MyInstanceIDListenerService.this) {
                LocalDataHelper localDataHelper = new LocalDataHelper(this);
                String userUid = localDataHelper.getString("authUserUid");
                // For a stored uid "u1" this writes the key "deviceTokenu1"; the plain
                // "deviceToken" key follows.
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
