package tw.com.gallerix.atone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.data.AppOpenMethod;
import tw.com.gallerix.atone.item.CallEventItem;

/** Jobs 15 and 16: the app opened from a link, and the push that carries a link. */
public class LinksTest extends OtherPartyTest {

    private static Intent link(String url) {
        // The URL becomes the intent's data, as a tapped link delivers it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** A call the web set up for the caller to a performer who is online. */
    private CallEventItem webCall(String callType) throws Exception {
        otherPhone("u-performer-a", "token-a");
        return createCall("2", "u-caller-b", "u-performer-a", callType);
    }

    /**
     * Returns the index of the first matching log line so tests can compare the order of requests;
     * no match fails the test.
     */
    private int line(String start, String fragment) {
        List<String> log = server.log();
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).startsWith(start + " ") && log.get(i).contains(fragment)) {
                return i;
            }
        }
        throw new AssertionError("no " + start + " with " + fragment);
    }

    private boolean engineJoined(CallEventItem cei) {
        // The app on this device joins as uid 1, the caller side's uid, as Party.join also uses.
        return engineCalls().contains("joinChannel " + cei.getCallEventUid() + " 1");
    }

    @Test
    public void aCallLinkLogsInAsTheCallerAndPlacesTheCall() throws Exception {
        CallEventItem cei = webCall("vc");

        AgoraCallActivity call = Robolectric.buildActivity(AgoraCallActivity.class,
                link("atone://ce/" + cei.getCallEventUid() + "/vc")).setup().get();

        waitForLine("SendAgoraCallPush", "callEventUid=" + cei.getCallEventUid(), "callerUserUid=u-caller-b");
        // Besides the push, the app fetched the event and the caller's user record, and the caller
        // is now the stored user.
        assertTrue(logged("GetCallEvent", "callEventUid=" + cei.getCallEventUid()));
        assertTrue(logged("GetUserItem", "userUid=u-caller-b"));
        assertEquals("u-caller-b", localData().getString("authUserUid"));
        // The server logged a push to the performer's token, with the agoraCall type.
        assertTrue(logged("push token-a", "snsType=agoraCall"));
        assertTrue(engineJoined(cei));
        // A call opened from a link runs as an outgoing call.
        assertTrue(call.isCallOut);
        assertEquals("視訊撥號中", call.callStatusTextView.getText().toString());
    }

    @Test
    public void aLinkWithoutTypeStillOpensTheEventsCall() throws Exception {
        CallEventItem cei = webCall("a");

        AgoraCallActivity call = Robolectric.buildActivity(AgoraCallActivity.class,
                link("atone://cea/" + cei.getCallEventUid())).setup().get();

        waitForLine("SendAgoraCallPush", "callEventUid=" + cei.getCallEventUid(), "callType=a");
        assertTrue(engineJoined(cei));
        assertEquals("撥號中", call.callStatusTextView.getText().toString());
    }

    /** Job 2 on the call screen: its SharePool listener shows the same update dialog. */
    @Test
    public void aCallLinkUnderAForcedUpdateShowsTheUpdateDialog() throws Exception {
        CallEventItem cei = webCall("vc");
        // Set before launch, so the first app-info answer already demands the update.
        server.setAppInfo("isForceUpdate", "1");

        AgoraCallActivity call = Robolectric.buildActivity(AgoraCallActivity.class,
                link("atone://ce/" + cei.getCallEventUid() + "/vc")).setup().get();

        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.getString(R.string.updateTitle), shadowOf(dialog).getTitle().toString());
        // No push is sent while the update is forced.
        assertFalse(logged("SendAgoraCallPush"));
    }

    @Test
    public void aLinkToAFinishedCallGoesBackToTheMainScreen() throws Exception {
        CallEventItem cei = webCall("vc");
        // The event is finished before the link is opened.
        post("FinishCallEvent", "callEventUid", cei.getCallEventUid());

        AgoraCallActivity call = Robolectric.buildActivity(AgoraCallActivity.class,
                link("atone://ceo/" + cei.getCallEventUid() + "/vc")).setup().get();

        waitUntil("the main screen", call::isFinishing);
        // The started activity is read from the call screen's shadow; the main screen is not built
        // here.
        assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        // Nothing past the event lookup runs: no user fetched, no push, no channel join.
        assertFalse(logged("GetUserItem"));
        assertFalse(logged("SendAgoraCallPush"));
        assertFalse(engineJoined(cei));
    }

    @Test
    public void aCallLinkForAnotherUserLogsTheStoredUserOutFirst() throws Exception {
        // The performer is logged in on this device with token-a.
        ActivityController<MainActivity> main = startMainAs("u-performer-a", "k-performer-a", "token-a");
        CallEventItem cei = createCall("2", "u-caller-b", "u-performer-a", "vc");
        main.pause().stop(); // the user is in the browser

        Robolectric.buildActivity(AgoraCallActivity.class, link("atone://ce/" + cei.getCallEventUid() + "/vc")).setup();

        // The caller is registered under the same device token once the switch is done.
        waitForLine("SetEndpoint.web", "userUid=u-caller-b", "deviceToken=token-a");
        // The stored performer is logged out before the caller's user item is fetched.
        assertTrue(line("LogoutDevice.web", "userUid=u-performer-a") < line("GetUserItem", "userUid=u-caller-b"));
        assertEquals("u-caller-b", localData().getString("authUserUid"));
    }

    @Test
    public void aRegisterLinkLogsThePerformerInAndPutsHerOnline() throws Exception {
        // A different user and token are stored first; the link's uid and key must replace them.
        storeUser("u-caller-b", "k-caller-b");
        messaging().onNewToken("token-x");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                link("atone://ir/u-performer-a/k-performer-a")).setup();
        MainActivity main = controller.get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog); // shown at once; the requests may already have closed it
        assertEquals(main.getString(R.string.processing), shadowOf(progress).getTitle().toString());
        assertEquals(main.getString(R.string.pleaseWait), shadowOf((ProgressDialog) progress).getMessage().toString());

        // The link puts the performer online through the server.
        waitForLine("SetPerformerItemOnlineFromAppByUserUid", "userUid=u-performer-a", "isSetToOnline=1");
        waitUntil("the performer screen", () -> !progress.isShowing());
        assertEquals(main.getString(R.string.setOnlineSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("u-performer-a", localData().getString("authUserUid"));
        assertEquals("k-performer-a", localData().getString("authUserKey"));
        // The app asks to be excluded from battery optimisation for its own package.
        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + main.getPackageName(), battery.getDataString());

        controller.pause().resume(); // back from the battery-optimisation screen
        Switch online = main.findViewById(R.id.onlineSwitch);
        // Waits for the switch after the screen resumes.
        waitUntil("the online switch on", online::isChecked);
        assertTrue(online.isShown());
    }

    /** A call link without its event uid, or a register link without its key, carries nothing to act on. */
    @Test
    public void aLinkMissingItsSegmentsSetsNothing() {
        // Links that stop after the host or have an empty path; each must leave the open method at
        // byClickIcon.
        for (String url : new String[] {"atone://ce", "atone://ceo/", "atone://cea"}) {
            AgoraCallActivity call = Robolectric.buildActivity(AgoraCallActivity.class, link(url)).setup().get();
            // The URL is the assertion message, so a failure names the link.
            assertEquals(url, AppOpenMethod.byClickIcon, call.getSharePool().getOpenStatusObject().getAppOpenMethod());
        }
        // A register link with a uid but no key.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link("atone://ir/u-performer-a")).setup().get();
        assertEquals(AppOpenMethod.byClickIcon, main.getSharePool().getOpenStatusObject().getAppOpenMethod());
    }

    @Test
    public void anOpenLinkPushShowsANotificationThatOpensTheUrl() {
        Map<String, String> data = new HashMap<>();
        data.put("snsType", "openLink");
        data.put("message", "新活動開始了");
        data.put("url", "https://example.com/event");
        data.put("sendTimestamp", String.valueOf(System.currentTimeMillis()));

        // Delivered directly, without the server.
        messaging().onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification, on msgChannel, with the push message as its text.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("msgChannel", notification.getChannelId());
        assertEquals("聊寓訊息", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("新活動開始了", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent of the notification's PendingIntent is what a tap would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://example.com/event", opens.getDataString());
    }
}
