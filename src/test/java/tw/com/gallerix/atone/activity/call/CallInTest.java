/*
 * Drives the callee's side of a call from push to hang-up. The test posts the caller's requests to
 * the fake server, takes the pushes queued for token-a and hands them to the app's messaging
 * service. It then opens the call activity the app started and polls its status text. startApp
 * must come first so the performer's device token is on the server before any push. ring, answer
 * and talk build on one another to reach a talking call. party stands for the caller in the
 * channel and records joins, leaves and messages in its events list, which tests read to see what
 * the app did.
 */
package tw.com.gallerix.atone.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.item.CallEventItem;

/**
 * Jobs 8-10, callee's side: the pushed call rings, is answered, talks and ends. The test plays
 * the caller (its app's requests to the server, its engine as uid 1 and its signalling client).
 * The call clock reads the device clock, so the agora package is instrumented to let Robolectric's
 * clock drive it; the call timer's ticks still come once a real second.
 */
@Config(instrumentedPackages = "tw.com.gallerix.atone.activity.call.agora")
public class CallInTest extends OtherPartyTest {

    // ---- job 8: an incoming call rings

    @Test
    public void incomingCallRingsInFront() throws Exception {
        // startApp returns only after the performer's SetEndpoint.web is logged, so the server
        // holds token-a when placeCall asks for the push.
        startApp();
        placeCall("vc", "1");
        // A vc call rings with the text given here. talk shows that any other type, such as a,
        // rings with the plain incoming text.
        AgoraCallActivity call = ring("視訊來電");
        assertEquals("Ben", text(call, R.id.remoteUserNameTextView));
        assertEquals(View.VISIBLE, call.findViewById(R.id.answerButton).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.hangButton).getVisibility());
        // The ringtone is checked through the activity's own audio helper, and vibration through
        // Robolectric's shadow of the vibrator service; neither shows in the views.
        assertTrue(call.getAudioHelper().getAudioController(call).getMediaPlayer(call).isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void inTheBackgroundThePushPostsTheCallNotificationAndOpensTheCallScreen() throws Exception {
        // pause and stop move the main screen to the background before the push arrives, so the
        // app posts a notification instead of ringing in front.
        startApp().pause().stop();
        placeCall("a", "1");
        deliverPushes("token-a");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on the call notification being the first one this test made the app post.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("callChannel", notification.getChannelId());
        assertEquals("語音來電", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel's ring sound is one of the app's raw resources.
        app.getContentResolver().openInputStream(manager.getNotificationChannel("callChannel").getSound()).close();
        AgoraCallActivity call = open(waitForStart(AgoraCallActivity.class));
        waitUntil("ringing", () -> "來電".equals(text(call, R.id.callStatusTextView)));
        assertEquals("Ben", text(call, R.id.remoteUserNameTextView));
    }

    @Test
    public void aPushForACallEventNoLongerInitDoesNotRing() throws Exception {
        startApp();
        String uid = placeCall("vc", "1").getCallEventUid();
        // The caller finishes the event before the push is delivered. When the app fetches it with
        // GetCallEvent, the event is no longer in its init state.
        post("FinishCallEvent", "callEventUid", uid, "isTriggeredByCallee", "0", "memo", "1");
        deliverPushes("token-a");
        waitForRequest("GetCallEvent");
        // Waiting for the open status's sns type to be cleared makes the null check below run only
        // after the app has finished dealing with the stale push.
        waitUntil("open status reset", () -> sharePool().getOpenStatusObject().getPayloadObject().getSnsType().isEmpty());
        assertNull(started(AgoraCallActivity.class));
    }

    @Test
    public void theSamePushTwiceIsHandledOnce() throws Exception {
        startApp();
        placeCall("vc", "1");
        // The first queued push is handed over twice, each time in its own copy of the map, to
        // mimic a duplicate delivery.
        Map<String, String> push = server.takePushes("token-a").get(0);
        messaging().onMessageReceived(new RemoteMessage(new HashMap<>(push)));
        messaging().onMessageReceived(new RemoteMessage(new HashMap<>(push)));
        waitUntil("call screen started", () -> started(AgoraCallActivity.class) != null);
        // Exactly one GetCallEvent shows the second copy was recognised as the same push and
        // dropped.
        assertEquals(1, requests("GetCallEvent"));
    }

    @Test
    public void aPerformCallWithTheClockOutOfSyncAsksForTimeSync() throws Exception {
        startApp();
        // Any gap between the server's timestamp and the device clock is now too large.
        ConfigHelper.timeSyncGap = 0;
        // This call uses event type 2, the type the test name calls a perform call. With a zero
        // gap, the push's send timestamp can never be close enough to the device clock.
        placeCall("vc", "2");
        deliverPushes("token-a");
        AgoraCallActivity call = open(waitForStart(AgoraCallActivity.class));
        waitUntil("time sync asked", () -> call.getString(R.string.needTimeSync).equals(text(call, R.id.callStatusTextView)));
        // The app must stop at the time-sync message before starting the event, so no
        // StartCallEvent appears in the log.
        assertFalse(logged("StartCallEvent"));
    }

    @Test
    public void aPushWithoutSnsTypeRingsNothingAndDoesNotCrash() {
        startApp();
        // The map has a message and a send timestamp but no sns type key. Receiving it must
        // neither throw nor start the call screen.
        Map<String, String> push = new HashMap<>();
        push.put("message", "Ben");
        push.put("sendTimestamp", String.valueOf(System.currentTimeMillis()));
        messaging().onMessageReceived(new RemoteMessage(push));
        assertNull(started(AgoraCallActivity.class));
    }

    /**
     * Starts the main screen signed in as the performer with token-a. It waits for the endpoint
     * request so later pushes have a device to reach.
     */
    private ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = startMainAs("u-performer-a", "k-performer-a", "token-a");
        waitForRequest("SetEndpoint.web");
        return main;
    }

    /** Hands the pushes to the app, opens the call screen it starts and waits for the ringing text. */
    private AgoraCallActivity ring(String incomingText) {
        deliverPushes("token-a");
        AgoraCallActivity call = open(waitForStart(AgoraCallActivity.class));
        // The status text is set some time after the activity opens, hence a poll instead of an
        // immediate assert.
        waitUntil("ringing", () -> incomingText.equals(text(call, R.id.callStatusTextView)));
        return call;
    }

    // ---- job 9: answer and talk

    @Test
    public void answerAndTalk() throws Exception {
        // Event type 2 with 100 caller points gets past the points check and into the timed part
        // of the call.
        AgoraCallActivity call = talk("vc", 100);
        // The app joins the channel named by the call event uid as uid 2. The party, already in as
        // uid 1, sees it arrive.
        assertTrue(engineCalls().contains("joinChannel " + party.cei.getCallEventUid() + " 2"));
        assertTrue(party.events.contains("joined 2"));
        // mService matching the service the test holds shows the activity bound to the running
        // call service. That service's foreground notification carries the in-call title.
        assertEquals(call.mService, callService);
        assertEquals("通話中", shadowOf(callService).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        long checks = requests("CheckRemoteStatus");
        // Advancing Robolectric's clock one second makes the first remote status check due. Each
        // wait compares against a count taken just before, so earlier requests cannot satisfy it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitUntil("check at second 1", () -> requests("CheckRemoteStatus") > checks);
        // As callee, the app sends its touch with isCallOut false. The party's touch with
        // isCallOut true must be logged by SignalHelper when it arrives.
        waitUntil("touch sent", () -> party.events.contains("touch {\"signalType\":\"touch\",\"isCallOut\":false}"));
        party.publish("{\"signalType\":\"touch\",\"isCallOut\":true}", "touch");
        assertTrue(ShadowLog.getLogsForTag("SignalHelper").stream().anyMatch(l -> l.msg.startsWith("didReceiveTouchFromClient")));
        long moreChecks = requests("CheckRemoteStatus");
        // Four more seconds bring the next status check due. Seven after that, twelve in all,
        // carry the clock past the trial, after which the timer shows 00:02.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        waitUntil("check every callTouchExamSeconds", () -> requests("CheckRemoteStatus") > moreChecks);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        waitUntil("counting after the trial", () -> "00:02".equals(text(call, R.id.counterTextViewForVideo)));
        assertEquals("通話中", text(call, R.id.callStatusTextView));
    }

    @Test
    public void theMainScreenOpenedDuringACallClosesAgainAndTheCallGoesOn() throws Exception {
        AgoraCallActivity call = talk("a", 100);
        // Building the main screen during a call makes it finish itself in onCreate. Destroying it
        // leaves the call at status 2 and still bound to its service.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(main.get().isFinishing());
        main.destroy();
        assertEquals(2, call.callStatus);
        assertEquals(call.mService, callService);
    }

    @Test
    public void tappingTheCallNotificationReturnsToTheCallScreen() throws Exception {
        startApp();
        placeCall("vc", "1");
        ring("視訊來電");
        // Sending the content intent of the service's foreground notification must start the call
        // activity again.
        shadowOf(callService).getLastForegroundNotification().contentIntent.send();
        assertNotNull(started(AgoraCallActivity.class));
    }

    @Test
    public void withNoPointsTheCallHangsUp() throws Exception {
        startApp();
        // Unlike talk, no points are given to the caller. Answering therefore ends in a no-points
        // hang-up record, and the party sees uid 2 go offline.
        new Party(placeCall("vc", "1"), true).join();
        AgoraCallActivity call = ring("視訊來電");
        answer(call);
        waitUntil("no points", () -> logged("UploadHangupRecord", "hangupRecordReason=hr-noPoints"));
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        assertTrue(party.events.contains("offline 2"));
    }

    @Test
    public void aFalseRemoteStatusHangsUp() throws Exception {
        AgoraCallActivity call = talk("a", 100);
        long checks = requests("CheckRemoteStatus");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitUntil("check at second 1", () -> requests("CheckRemoteStatus") > checks);
        // The caller's side ends the call event, but its hang-up push is lost: the next rounds answer false.
        post("FinishCallEvent", "callEventUid", party.cei.getCallEventUid(), "isTriggeredByCallee", "0", "memo", "1");
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        assertTrue(party.events.contains("offline 2"));
    }

    /** Rings, answers as the user would and waits until the call is talking. */
    private AgoraCallActivity talk(String callType, int callerPoints) throws Exception {
        startApp();
        // The points are on the server before the call is placed, so the caller's balance is
        // already there when the app checks it.
        server.givePoints("u-caller-b", callerPoints);
        new Party(placeCall(callType, "2"), true).join();
        AgoraCallActivity call = ring("vc".equals(callType) ? "視訊來電" : "來電");
        answer(call);
        // The call event is started three times, each restarting the call clock: when the caller
        // is seen in the channel and after each "connecting" fetch (the answer's and the join's).
        waitUntil("call event started", () -> requests("StartCallEvent") == 3);
        // Talking here means the trial phase has begun, not that the call timer is running.
        waitUntil("talking", () -> "即將開始".equals(text(call, R.id.callStatusTextView)));
        return call;
    }

    private void answer(AgoraCallActivity call) {
        // After the click, the app starts the call event and the server queues a time-sync push
        // for token-a. deliverPushes is retried until it hands over at least one push.
        call.findViewById(R.id.answerButton).performClick();
        waitForRequest("StartCallEvent");
        waitUntil("time sync push", () -> deliverPushes("token-a") > 0);
    }

    // ---- job 10: hang up, reject, remote hang-up

    @Test
    public void hangUpWhileTalking() throws Exception {
        AgoraCallActivity call = talk("a", 100);
        // Hanging up while talking is expected to send end cause 5 to the caller, destroy the
        // engine and record the callee as the one who hung up. Then the close button finishes the
        // screen.
        call.findViewById(R.id.hangButton).performClick();
        assertEndedFromThisSide(call, "5");
        assertTrue(party.events.contains("offline 2"));
        waitUntil("engine released", () -> engineCalls().contains("destroy"));
        waitUntil("hang-up record", () -> logged("UploadHangupRecord", "hangupRecordReason=hr-hangupByCallee"));
        call.findViewById(R.id.closeButton).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void hangButtonWhileRingingRejects() throws Exception {
        startApp();
        new Party(placeCall("vc", "2"), true).join();
        AgoraCallActivity call = ring("視訊來電");
        // Hanging up before answering counts as a reject: end cause 3 and an
        // AddExamEventItemReject request, with the same callee hang-up reason as a hang-up while
        // talking.
        call.findViewById(R.id.hangButton).performClick();
        assertEndedFromThisSide(call, "3");
        waitForRequest("AddExamEventItemReject");
        waitUntil("hang-up record", () -> logged("UploadHangupRecord", "hangupRecordReason=hr-hangupByCallee"));
    }

    @Test
    public void theCallersHangUpPushEndsTheCall() throws Exception {
        AgoraCallActivity call = talk("vc", 100);
        // The test posts the caller's hang-up with commonEndCause 5. Once the push is delivered,
        // the app ends the call, still sends its own FinishCallEvent and leaves the channel.
        post("HangUpNotification", "callerUserUid", "u-caller-b", "calleeUserUid", "u-performer-a", "callEventUid", party.cei.getCallEventUid(),
                "isAgora", "1", "isCallOut", "true", "commonEndCause", "5");
        deliverPushes("token-a");
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        waitForRequest("FinishCallEvent");
        assertTrue(party.events.contains("offline 2"));
    }

    @Test
    public void theCallerLeavingTheChannelEndsTheCall() throws Exception {
        AgoraCallActivity call = talk("vc", 100);
        // The party leaving the channel is handled as a hang-up from this side with cause 5, and
        // the app leaves the same channel as uid 2.
        party.leave();
        assertEndedFromThisSide(call, "5");
        assertTrue(engineCalls().contains("leaveChannel " + party.cei.getCallEventUid() + " 2"));
    }

    /**
     * Shared end checks: the finished status text, the FinishCallEvent request, an ahang push for
     * token-b with the given end cause, and a visible close button. The push queue is polled
     * because the push may arrive after the status changes.
     */
    private void assertEndedFromThisSide(AgoraCallActivity call, String endCause) {
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        waitForRequest("FinishCallEvent");
        waitUntil("hang-up push to the caller", () -> server.takePushes("token-b").stream()
                .anyMatch(p -> "ahang".equals(p.get("silentAction")) && endCause.equals(p.get("endCause"))));
        assertEquals(View.VISIBLE, call.findViewById(R.id.closeButton).getVisibility());
    }

    // ---- the caller

    /** The caller's app: creates the call event and asks the server to push it to the callee. */
    private CallEventItem placeCall(String callType, String callEventType) throws Exception {
        // Registering token-b gives the server a device for the caller, which is where
        // assertEndedFromThisSide looks for the hang-up push.
        CallEventItem cei = createCall(callEventType, "u-caller-b", "u-performer-a", callType);
        post("SetEndpoint.web", "userUid", "u-caller-b", "deviceToken", "token-b");
        post("SendAgoraCallPush", "calleeUserUid", "u-performer-a", "callerUserUid", "u-caller-b", "callEventUid", cei.getCallEventUid(),
                "callType", callType, "callEventType", callEventType, "videoMode", cei.getVideoMode());
        return cei;
    }

    private SharePool sharePool() {
        // A new AppHelper is made on every call; the test reads the app's shared pool through it
        // instead of keeping a reference.
        return new AppHelper().getSharePool(app);
    }
}
