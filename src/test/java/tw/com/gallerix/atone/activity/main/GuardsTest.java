/*
 * Checks the main screen's guards. network(null) and network(wifi()) toggle the connection, and
 * the test reads the banner, the buttons and the logout item. An exception thrown on a plain
 * thread exercises the uncaught-exception handler and its upload flag. answerPermissions answers
 * the screen's permission request with chosen refusals through onRequestPermissionsResult.
 * startPerformer restores the performer's session and waits for its phone number, so the
 * connection tests act on a fully started screen.
 */
package tw.com.gallerix.atone.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tw.com.gallerix.atone.HostTest;
import tw.com.gallerix.atone.R;

/** Jobs 18, 19 and 20 on the main screen: connection lost, crash record, permission refused. */
public class GuardsTest extends HostTest {

    private MainActivity startPerformer() {
        storeUser("u-performer-a", "k-performer-a");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);
        waitUntil("phone number", () -> "+886912345678".contentEquals(status.getText()));
        return activity;
    }

    private static NetworkInfo wifi() {
        // A connected Wi-Fi NetworkInfo (TYPE_WIFI, subtype 0, available) that brings the
        // connection back.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void losingTheConnectionShowsTheBannerAndDisablesTheButtons() {
        MainActivity activity = startPerformer();
        // With no network the banner shows, and the dial, register and update buttons and the
        // logout item are all disabled.
        network(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectionBackground).getVisibility());
        assertFalse(activity.findViewById(R.id.dialButton).isEnabled());
        assertFalse(activity.findViewById(R.id.registerButton).isEnabled());
        assertFalse(activity.findViewById(R.id.updateButton).isEnabled());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_logout).isEnabled());
    }

    @Test
    public void whenTheConnectionComesBackTheBannerHidesAndTheStartRunsAgain() {
        // token-a is set first so the start sends SetEndpoint.web. The count taken while offline
        // lets the test see a new SetEndpoint.web once Wi-Fi returns.
        messaging().onNewToken("token-a");
        MainActivity activity = startPerformer();
        waitForRequest("SetEndpoint.web");
        network(null);
        long before = requests("SetEndpoint.web");

        network(wifi());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectionBackground).getVisibility());
        assertTrue(activity.findViewById(R.id.dialButton).isEnabled());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_logout).isEnabled());
        waitUntil("the start path again", () -> requests("SetEndpoint.web") > before);
    }

    @Test
    public void anUncaughtExceptionIsLoggedRecordedAndFlaggedForUpload() throws InterruptedException {
        // The exception goes to the default uncaught handler on the dying thread, and join returns
        // only after that, so the flag and the logs can be checked at once.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash-19");
        });
        thread.start();
        thread.join();
        assertEquals("1", localData().getString("isNeedUploadCusLog"));
        assertTrue(ShadowLog.getLogsForTag("MyApplication").stream().anyMatch(l -> l.msg.contains("uncaughtException") && l.msg.contains("crash-19")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l -> l.msg.startsWith("recordException") && l.msg.contains("crash-19")));

        // The next start checks the flag and resets it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("0", localData().getString("isNeedUploadCusLog"));
    }

    /** Answers the permission request the main screen made, granting all but the refused ones. */
    private void answerPermissions(MainActivity activity, String... refused) {
        // Answers every permission of the last request in its own order, DENIED if it is listed in
        // refused and GRANTED otherwise. With no refusals given, all are granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = java.util.Arrays.asList(refused).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void aRefusedMicrophoneShowsTheAlertThatOpensTheAppSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Refusing RECORD_AUDIO brings the alert whose message lists only the microphone. Its
        // positive button opens this app's details page in system settings.
        answerPermissions(activity, android.Manifest.permission.RECORD_AUDIO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需同意下列權限", shadowOf(dialog).getTitle().toString());
        assertEquals(" 麥克風 ", shadowOf(dialog).getMessage().toString());

        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:tw.com.gallerix.atone", settings.getDataString());
    }

    @Test
    public void aRefusedBluetoothAloneShowsNoAlert() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermissions(activity, android.Manifest.permission.BLUETOOTH_CONNECT);
        // Refusing only BLUETOOTH_CONNECT creates no AlertDialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
