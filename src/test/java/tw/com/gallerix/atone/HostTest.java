/*
 * Gives each test a fresh ApiServer loaded from the data file and points the app's static server
 * URL at it before the test, then stops it after. Tests drive the app by running the main looper
 * until a condition on the server's request log holds; each log line starts with the servlet name
 * and a space. Static screen instances and call data are cleared both before and after each test,
 * and the clock-sync limit is restored afterwards.
 */
package tw.com.gallerix.atone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import tw.com.gallerix.atone.activity.ConnectionActivity;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.CallDataHolder;
import tw.com.gallerix.atone.activity.call.GiftActivity;
import tw.com.gallerix.atone.activity.dial.DialActivity;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.activity.register.RegisterActivity;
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
    /** The clock-sync limit as the app has it; tests that change it get it back after. */
    private final int timeSyncGap = ConfigHelper.timeSyncGap;

    @Before
    public void startServer() {
        // -DshowLog=true sends Robolectric's log output to the console.
        if (Boolean.getBoolean("showLog")) {
            ShadowLog.stream = System.out;
        }
        // A device has an ANDROID_ID; Robolectric's host leaves it unset.
        Settings.Secure.putString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-id");
        server = ApiServer.start("stubs/stubserver/data.json");
        // The field is static, so the app's requests go to this server from now on.
        ConfigHelper.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
        // Restored after every test, whether the test changed the value or not.
        ConfigHelper.timeSyncGap = timeSyncGap;
    }

    /**
     * Robolectric keeps the app's statics between tests, also those of classes without this base;
     * a new process starts without these screens and call data.
     */
    @Before
    @After
    public void clearScreens() {
        for (Class<?> screen : new Class<?>[]{MainActivity.class, CallActivity.class, DialActivity.class,
                GiftActivity.class, RegisterActivity.class, ConnectionActivity.class}) {
            // Each listed class must declare a static field named instance, or the reflection call
            // throws.
            ReflectionHelpers.setStaticField(screen, "instance", null);
        }
        ReflectionHelpers.setStaticField(CallDataHolder.class, "holder", null);
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there). */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // Ten seconds in all; the assert then fails the test with the name given in what.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling runs the Volley answers and other tasks posted so far; the sleep gives the
            // network threads time to answer before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs what the last answer posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForRequest(String servlet) {
        // The trailing space keeps a servlet name from matching a longer one that begins with it.
        waitUntil(servlet, () -> server.log().stream().anyMatch(l -> l.startsWith(servlet + " ")));
    }

    protected long requests(String servlet) {
        return server.log().stream().filter(l -> l.startsWith(servlet + " ")).count();
    }

    /** The network changes as the device would report it: new active network, then the broadcast. */
    protected void network(NetworkInfo active) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected LocalDataHelper localData() {
        return new LocalDataHelper(MyApplication.getAppContext());
    }

    protected void storeUser(String userUid, String userKey) {
        localData().setValue("authUserUid", userUid);
        localData().setValue("authUserKey", userKey);
    }

    protected FirebaseMessagingListenerService messaging() {
        // Each call builds and creates a new service instance.
        return Robolectric.setupService(FirebaseMessagingListenerService.class);
    }

    /** Hands the pushes the server kept for the token to the app's messaging service. */
    protected int deliverPushes(String deviceToken) {
        // The returned count is zero when the server returned no pushes for the token.
        int count = 0;
        for (Map<String, String> data : server.takePushes(deviceToken)) {
            // Each push goes to a fresh service instance from messaging().
            messaging().onMessageReceived(new RemoteMessage(data));
            count++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }
}
