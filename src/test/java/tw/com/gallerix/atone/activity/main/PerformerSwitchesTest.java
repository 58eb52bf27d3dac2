/*
 * Exercises the performer's online switch and message switch on a started MainActivity. Results
 * are read from the server log, toasts, the shared pool's own UserItem and the notification
 * manager. Each online tap is followed by waiting for the switch to be enabled again, which marks
 * the end of its request. The bindRealServices property, set in @Before and cleared in @After,
 * lets the message switch bind the app's real service, whose notification is found by id 102. The
 * banner tests call setPerformerItemOnlineFromAppByUserUidProcess directly and read
 * connectionBackground.
 */
package tw.com.gallerix.atone.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import tw.com.gallerix.atone.HostTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.item.UserItem;

/** Jobs 5 and 6: the performer's online switch (and the answer-conditions banner) and message switch. */
public class PerformerSwitchesTest extends HostTest {

    @Before
    public void bindRealServices() {
        // The host creates and binds the app's own service on bindService, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void restore() {
        // Cleared after each test so other test classes keep the default binding.
        System.clearProperty("robolectric.bindRealServices");
    }

    private MainActivity startPerformer() {
        return startRegistered("u-performer-a", "k-performer-a", "+886912345678");
    }

    private MainActivity startRegistered(String userUid, String userKey, String phone) {
        storeUser(userUid, userKey);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);
        waitUntil("phone number", () -> phone.contentEquals(status.getText()));
        return activity;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The message service's notification is looked up by id 102; null means it is not shown.
     */
    private Notification messageServiceNotification() {
        return notifications().getNotification(102);
    }

    @Test
    public void tappingTheOnlineSwitchGoesOnline() {
        MainActivity activity = startPerformer();
        Switch online = activity.findViewById(R.id.onlineSwitch);
        assertEquals(View.VISIBLE, online.getVisibility());
        assertFalse(online.isChecked());

        online.performClick();
        waitUntil("switch enabled again", online::isEnabled);
        // The server log line, the checked switch, the toast and the stored status 1 must all
        // agree after the tap.
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("SetPerformerItemOnlineFromAppByUserUid ") && l.contains("isSetToOnline=1")));
        assertTrue(online.isChecked());
        assertEquals("上線成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", activity.getSharePool().getMyUserItem().getPerformerStatus());
    }

    @Test
    public void tappingItWhileOnlineGoesOffline() {
        MainActivity activity = startPerformer();
        Switch online = activity.findViewById(R.id.onlineSwitch);
        online.performClick();
        // Goes online first. The second tap then sends isSetToOnline=0 and the stored status
        // becomes 0.
        waitUntil("online", () -> "1".equals(activity.getSharePool().getMyUserItem().getPerformerStatus()));
        waitUntil("switch enabled again", online::isEnabled);

        online.performClick();
        waitUntil("offline", () -> "0".equals(activity.getSharePool().getMyUserItem().getPerformerStatus()));
        waitUntil("switch enabled again", online::isEnabled);
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("SetPerformerItemOnlineFromAppByUserUid ") && l.contains("isSetToOnline=0")));
        assertFalse(online.isChecked());
        assertEquals("離線成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapThatFailsLeavesTheSwitchUsableAndShowingTheStoredStatus() {
        MainActivity activity = startPerformer();
        Switch online = activity.findViewById(R.id.onlineSwitch);
        UserItem me = activity.getSharePool().getMyUserItem();
        // The server no longer knows the account and answers nullData.
        me.setUserUid("u-removed");
        online.performClick();
        waitUntil("switch enabled after nullData", online::isEnabled);
        assertFalse(online.isChecked());

        // The network is down: nothing answers.
        me.setUserUid("u-performer-a");
        // A closed local port makes the request fail; again the switch is enabled afterwards and
        // stays unchecked.
        ConfigHelper.serverUrl = "http://127.0.0.1:1/";
        online.performClick();
        waitUntil("switch enabled after the failed request", online::isEnabled);
        assertFalse(online.isChecked());

        // No status is known, so nothing is sent.
        me.setPerformerStatus(null);
        online.performClick();
        // With a null status the tap sends nothing, so the switch is enabled right after the click
        // without any wait.
        assertTrue(online.isEnabled());
    }

    @Test
    public void goingOnlineWithTheClockInSyncAndNotificationsOnShowsNoWarning() {
        MainActivity activity = startPerformer();
        TextView banner = activity.findViewById(R.id.connectionBackground);
        // Goes online with 1 directly. With the clock in sync and notifications enabled, the
        // banner text ends empty and the banner stays invisible.
        activity.getSharePool().setPerformerItemOnlineFromAppByUserUidProcess(activity, "1");
        waitUntil("banner text cleared", () -> banner.getText().length() == 0);
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void goingOnlineWithTheClockOutOfSyncShowsTheTimeWarning() {
        MainActivity activity = startPerformer();
        TextView banner = activity.findViewById(R.id.connectionBackground);
        // Any gap between the server's timestamp and the device clock is now too large.
        ConfigHelper.timeSyncGap = 0;
        activity.getSharePool().setPerformerItemOnlineFromAppByUserUidProcess(activity, "1");
        waitUntil("banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("裝置時間未同步，請至設定開啟時間「自動同步」\n", banner.getText().toString());
    }

    @Test
    public void goingOnlineWithNotificationsOffShowsTheNotificationWarning() {
        MainActivity activity = startPerformer();
        TextView banner = activity.findViewById(R.id.connectionBackground);
        // Disabling notifications in the shadow manager is enough to get the notification warning.
        notifications().setNotificationsEnabled(false);
        activity.getSharePool().setPerformerItemOnlineFromAppByUserUidProcess(activity, "1");
        waitUntil("banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("通知權限未開啟，請至設定「通知與狀態列」開啟通知權限", banner.getText().toString());
    }

    @Test
    public void theMessageSwitchBindsAndUnbindsTheMessageService() {
        MainActivity activity = startPerformer();
        Switch msg = activity.findViewById(R.id.msgSwitch);
        // SDK 35 here: the switch is hidden (SDK 34 and above), its handler still works.
        assertEquals(View.INVISIBLE, msg.getVisibility());

        // The handler is called directly because the switch is hidden. The first call stores
        // msgSwitchValue 1, binds one service connection and shows the notification on channel
        // message_service. The second stores 0, unbinds and removes it.
        activity.onClickMsgSwitch(msg);
        waitUntil("service notification", () -> messageServiceNotification() != null);
        assertEquals("1", localData().getString("msgSwitchValue"));
        assertEquals("message_service", messageServiceNotification().getChannelId());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        activity.onClickMsgSwitch(msg);
        waitUntil("notification removed", () -> messageServiceNotification() == null);
        assertEquals("0", localData().getString("msgSwitchValue"));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(msg.isEnabled());
    }

    @Test
    public void aStoredSwitchValueOfOneBindsTheServiceAtStart() {
        // The stored value of 1 alone binds the service during start, with no tap.
        localData().setValue("msgSwitchValue", "1");
        startPerformer();
        waitUntil("service notification", () -> messageServiceNotification() != null);
    }

    @Test
    public void tappingTheMessageServiceNotificationOpensTheMainScreen() throws Exception {
        localData().setValue("msgSwitchValue", "1");
        MainActivity activity = startPerformer();
        waitUntil("service notification", () -> messageServiceNotification() != null);
        shadowOf(activity).clearNextStartedActivities();
        // Sending the notification's content intent starts MainActivity, seen from the
        // application's started activities.
        messageServiceNotification().contentIntent.send();
        Intent opens = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aNonPerformerNeverBindsTheMessageService() {
        localData().setValue("msgSwitchValue", "1");
        // The same stored 1 for the caller account binds nothing and shows no notification, so the
        // bind at start happens only for the performer.
        startRegistered("u-caller-b", "k-caller-b", "+886987654321");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(messageServiceNotification());
    }
}
