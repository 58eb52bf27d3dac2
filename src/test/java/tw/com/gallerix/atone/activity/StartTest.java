/*
 * Launches the main screen against the HostTest server and checks which session it restores from
 * stored credentials. With nothing stored, the app asks only for app info and shows the register
 * and dial buttons. With a stored user, it fetches that user and registers the messaging token as
 * the endpoint. It then fills in the user's phone number and shows the online switch only for the
 * performer. Checks on views poll with waitUntil because the requests finish after start returns.
 */
package tw.com.gallerix.atone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.gallerix.atone.HostTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.main.MainActivity;

/** Job 1: start and restore the session. */
public class StartTest extends HostTest {

    /**
     * setup drives create, start, resume and visible, so the start-up code in those callbacks has
     * run before the tests look at views.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void withNoStoredUserShowsTheUnregisteredScreen() {
        MainActivity activity = start();
        waitForRequest("GetAppInfo");
        // The logged line carries the request name followed by its parameter map, so the reported
        // version is matched exactly in that form.
        assertTrue(server.log().contains("GetAppInfo {appVersion=312}"));
        View register = activity.findViewById(R.id.registerButton);
        waitUntil("register button", register::isEnabled);
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialButton).getVisibility());
        // With no stored user the app must not look one up: any log line beginning with
        // GetUserItem fails the test.
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("GetUserItem ")));
    }

    @Test
    public void withAStoredPerformerRestoresTheRegisteredScreen() {
        // Credentials and the new token are in place before the first launch. The same token is
        // later expected as this user's device token on the server.
        storeUser("u-performer-a", "k-performer-a");
        messaging().onNewToken("token-a");
        MainActivity activity = start();
        waitForRequest("GetUserItem");
        waitForRequest("SetEndpoint.web");
        TextView status = activity.findViewById(R.id.statusTextView);
        waitUntil("phone number", () -> "+886912345678".contentEquals(status.getText()));
        waitUntil("online switch", () -> activity.findViewById(R.id.onlineSwitch).getVisibility() == View.VISIBLE);
        assertEquals("token-a", server.deviceTokenOf("u-performer-a"));
    }

    @Test
    public void aNonPerformerSeesNoOnlineSwitch() {
        storeUser("u-caller-b", "k-caller-b");
        MainActivity activity = start();
        TextView status = activity.findViewById(R.id.statusTextView);
        waitUntil("phone number", () -> "+886987654321".contentEquals(status.getText()));
        // Waiting for the number first lets the user's data arrive before the switch is checked,
        // so its hidden state is the settled one.
        assertTrue(activity.findViewById(R.id.onlineSwitch).getVisibility() != View.VISIBLE);
    }
}
