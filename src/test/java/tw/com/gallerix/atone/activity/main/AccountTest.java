/*
 * Starts MainActivity against the test server with a stored user or none and checks what each
 * start path leaves in localData, on the server and on screen. startRegistered stores the uid and
 * key, starts the activity and waits until the status line shows the user's phone number, the sign
 * that the session was restored. waitForUnregisteredScreen is the shared end state after logout or
 * a lost account: status hidden, dial button shown, register button enabled with its label.
 */
package tw.com.gallerix.atone.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gallerix.atone.HostTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.service.MyInstanceIDListenerService;

/** Jobs 2, 4 and 14 (forced update, push token, logout) and the error paths of restoring a session. */
public class AccountTest extends HostTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startRegistered(String userUid, String userKey, String phone) {
        storeUser(userUid, userKey);
        MainActivity activity = start();
        TextView status = activity.findViewById(R.id.statusTextView);
        waitUntil("phone number", () -> phone.contentEquals(status.getText()));
        return activity;
    }

    private void waitForUnregisteredScreen(MainActivity activity) {
        // Waits only for statusTextView to turn INVISIBLE, then checks the rest of the
        // unregistered layout at once.
        waitUntil("unregistered screen", () -> activity.findViewById(R.id.statusTextView).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialButton).getVisibility());
        Button register = activity.findViewById(R.id.registerButton);
        assertTrue(register.isEnabled());
        assertEquals(activity.getString(R.string.register), register.getText().toString());
    }

    @Test
    public void aNewTokenIsStoredAndSentForTheStoredUser() {
        startRegistered("u-performer-a", "k-performer-a", "+886912345678");
        // The token service is started on its own. onNewToken must store the token under
        // deviceToken and under deviceToken with the user uid appended, then send it to the server
        // for that user.
        Robolectric.setupService(MyInstanceIDListenerService.class).onNewToken("token-new");
        assertEquals("token-new", localData().getString("deviceToken"));
        assertEquals("token-new", localData().getString("deviceTokenu-performer-a"));
        waitUntil("token on the server", () -> "token-new".equals(server.deviceTokenOf("u-performer-a")));
    }

    @Test
    public void logoutClearsTheUserAndShowsTheUnregisteredScreen() {
        // The token is set before start so the restored session sends token-a to the server;
        // logout must then remove it there.
        messaging().onNewToken("token-a");
        MainActivity activity = startRegistered("u-performer-a", "k-performer-a", "+886912345678");
        waitUntil("token on the server", () -> "token-a".equals(server.deviceTokenOf("u-performer-a")));

        // Logout calls LogoutDevice.web and leaves the stored uid null, unlike the unknown-user
        // path below, which leaves an empty string. It also hides the logout item.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        waitForRequest("LogoutDevice.web");
        waitForUnregisteredScreen(activity);
        assertEquals(null, localData().getString("authUserUid"));
        assertEquals(null, server.deviceTokenOf("u-performer-a"));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_logout).isVisible());
    }

    @Test
    public void aForcedUpdateShowsTheUpdateDialogThatOpensTheStore() {
        // With isForceUpdate 1 in the app info, start shows the update dialog and swaps the
        // register button for the update button.
        server.setAppInfo("isForceUpdate", "1");
        MainActivity activity = start();
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.registerButton).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.updateTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.updateMessage), shadowOf(dialog).getMessage().toString());

        // Earlier started activities are cleared so getNextStartedActivity returns the one the
        // positive button starts. Idling the main looper runs the work the click posted.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=tw.com.gallerix.atone", store.getDataString());
    }

    @Test
    public void withNoStoreAppTheUpdateDialogOpensTheWebStorePage() {
        server.setAppInfo("isForceUpdate", "1");
        MainActivity activity = start();
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // This device has a browser and no store app: an intent no activity takes fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A browser activity that takes https VIEW intents. With activity checks on, the market
        // intent finds no taker, and the app falls back to the https store page.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(activity).clearNextStartedActivities();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=tw.com.gallerix.atone",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aUserTheServerNoLongerKnowsIsCleared() {
        // The server does not know u-gone. The start clears the stored uid and key to empty
        // strings and shows the unregistered screen.
        storeUser("u-gone", "k-gone");
        MainActivity activity = start();
        waitForRequest("GetUserItem");
        waitForUnregisteredScreen(activity);
        assertEquals("", localData().getString("authUserUid"));
        assertEquals("", localData().getString("authUserKey"));
    }

    @Test
    public void aFakeAccountIsRefused() {
        // For u-fake-c the app shows a refusal toast, clears the stored uid and never sends
        // SetEndpoint.web.
        storeUser("u-fake-c", "k-fake-c");
        start();
        waitForRequest("GetUserItem");
        waitUntil("toast", () -> "此帳號無法使用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", localData().getString("authUserUid"));
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("SetEndpoint.web ")));
    }
}
