package tw.com.gallerix.atone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.service.FirebaseMessagingListenerService;

/**
 * The host's part for the tests: the server replacement on this machine, ConfigHelper.serverUrl
 * pointed at it, the push token and pushes handed to the app as Firebase Messaging would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected ApiServer server;

    @Before
    public void startServer() {
        if (Boolean.getBoolean("showLog")) {
            ShadowLog.stream = System.out;
        }
        // A device has an ANDROID_ID; Robolectric's host leaves it unset.
        Settings.Secure.putString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-id");
        server = ApiServer.start("stubs/stubserver/data.json");
        ConfigHelper.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there). */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForRequest(String servlet) {
        waitUntil(servlet, () -> server.log().stream().anyMatch(l -> l.startsWith(servlet + " ")));
    }

    protected LocalDataHelper localData() {
        return new LocalDataHelper(MyApplication.getAppContext());
    }

    protected void storeUser(String userUid, String userKey) {
        localData().setValue("authUserUid", userUid);
        localData().setValue("authUserKey", userKey);
    }

    protected FirebaseMessagingListenerService messaging() {
        return Robolectric.setupService(FirebaseMessagingListenerService.class);
    }

    /** Hands the pushes the server kept for the token to the app's messaging service. */
    protected int deliverPushes(String deviceToken) {
        int count = 0;
        for (Map<String, String> data : server.takePushes(deviceToken)) {
            messaging().onMessageReceived(new RemoteMessage(data));
            count++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }
}
