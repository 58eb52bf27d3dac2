package tw.com.gallerix.atone.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;
import tw.com.gallerix.atone.HostTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.service.CallService;

/**
 * Jobs 8-10, callee's side: the pushed call rings, is answered, talks and ends. The test plays
 * the caller (its app's requests to the server, its engine as uid 1 and its signalling client).
 * The call clock reads the device clock, so the agora package is instrumented to let Robolectric's
 * clock drive it; the call timer's ticks still come once a real second.
 */
@Config(instrumentedPackages = "tw.com.gallerix.atone.activity.call.agora")
public class CallInTest extends HostTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Caller caller = new Caller();
    private CallService service;

    @Before
    public void grantPermissionsAndMedia() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The device's media player can play the app's raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void leaveCall() {
        caller.leave();
        CallActivity call = CallActivity.getInstance();
        if (call != null) {
            call.finishTimer();
            CallActivity.instance = null;
        }
    }

    // ---- job 8: an incoming call rings

    @Test
    public void incomingCallRingsInFront() throws Exception {
        startApp();
        placeCall("vc", "1");
        AgoraCallActivity call = ring("視訊來電");
        assertEquals("Ben", text(call, R.id.remoteUserNameTextView));
        assertEquals(View.VISIBLE, call.findViewById(R.id.answerButton).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.hangButton).getVisibility());
        assertTrue(call.getAudioHelper().getAudioController(call).getMediaPlayer(call).isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void inTheBackgroundThePushPostsTheCallNotificationAndOpensTheCallScreen() throws Exception {
        startApp().pause().stop();
        placeCall("a", "1");
        deliverPushes("token-a");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("callChannel", notification.getChannelId());
        assertEquals("語音來電", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel's ring sound is one of the app's raw resources.
        app.getContentResolver().openInputStream(manager.getNotificationChannel("callChannel").getSound()).close();
        AgoraCallActivity call = openCallScreen();
        waitUntil("ringing", () -> "來電".equals(text(call, R.id.callStatusTextView)));
        assertEquals("Ben", text(call, R.id.remoteUserNameTextView));
    }

    @Test
    public void aPushForACallEventNoLongerInitDoesNotRing() throws Exception {
        startApp();
        String uid = placeCall("vc", "1").getString("callEventUid");
        post("FinishCallEvent", "callEventUid", uid, "isTriggeredByCallee", "0", "memo", "1");
        deliverPushes("token-a");
        waitForRequest("GetCallEvent");
        waitUntil("open status reset", () -> sharePool().getOpenStatusObject().getPayloadObject().getSnsType().isEmpty());
        assertNull(startedCallScreen());
    }

    @Test
    public void theSamePushTwiceIsHandledOnce() throws Exception {
        startApp();
        placeCall("vc", "1");
        Map<String, String> push = server.takePushes("token-a").get(0);
        messaging().onMessageReceived(new RemoteMessage(new HashMap<>(push)));
        messaging().onMessageReceived(new RemoteMessage(new HashMap<>(push)));
        waitUntil("call screen started", () -> startedCallScreen() != null);
        assertEquals(1, requests("GetCallEvent"));
    }

    private ActivityController<MainActivity> startApp() {
        storeUser("u-performer-a", "k-performer-a");
        messaging().onNewToken("token-a");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForRequest("SetEndpoint.web");
        return main;
    }

    /** Hands the pushes to the app, opens the call screen it starts and waits for the ringing text. */
    private AgoraCallActivity ring(String incomingText) {
        deliverPushes("token-a");
        AgoraCallActivity call = openCallScreen();
        waitUntil("ringing", () -> incomingText.equals(text(call, R.id.callStatusTextView)));
        return call;
    }

    /** The system's part: starts the call screen the app asked for. */
    private AgoraCallActivity openCallScreen() {
        Intent[] started = new Intent[1];
        waitUntil("call screen started", () -> (started[0] = startedCallScreen()) != null);
        return Robolectric.buildActivity(AgoraCallActivity.class, started[0]).setup().get();
    }

    private Intent startedCallScreen() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(AgoraCallActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    // ---- job 9: answer and talk

    @Test
    public void answerAndTalk() throws Exception {
        AgoraCallActivity call = talk("vc", 100);
        assertTrue(ShadowLog.getLogsForTag("RtcEngine").stream().anyMatch(l -> l.msg.equals("joinChannel " + caller.channel + " 2")));
        assertTrue(caller.events.contains("joined 2"));
        assertEquals(call.mService, service);
        assertEquals("通話中", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        int checks = requests("CheckRemoteStatus");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitUntil("check at second 1", () -> requests("CheckRemoteStatus") > checks);
        waitUntil("touch sent", () -> caller.events.contains("touch {\"signalType\":\"touch\",\"isCallOut\":false}"));
        caller.rtm.publish(caller.channel, "{\"signalType\":\"touch\",\"isCallOut\":true}", touch(), null);
        assertTrue(ShadowLog.getLogsForTag("SignalHelper").stream().anyMatch(l -> l.msg.startsWith("didReceiveTouchFromClient")));
        int moreChecks = requests("CheckRemoteStatus");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        waitUntil("check every callTouchExamSeconds", () -> requests("CheckRemoteStatus") > moreChecks);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        waitUntil("counting after the trial", () -> "00:02".equals(text(call, R.id.counterTextViewForVideo)));
        assertEquals("通話中", text(call, R.id.callStatusTextView));
    }

    @Test
    public void withNoPointsTheCallHangsUp() throws Exception {
        startApp();
        caller.join(placeCall("vc", "1"));
        AgoraCallActivity call = ring("視訊來電");
        answer(call);
        waitUntil("no points", () -> requested("UploadHangupRecord", "hangupRecordReason=hr-noPoints"));
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        assertTrue(caller.events.contains("offline 2"));
    }

    @Test
    public void aFalseRemoteStatusHangsUp() throws Exception {
        AgoraCallActivity call = talk("a", 100);
        int checks = requests("CheckRemoteStatus");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitUntil("check at second 1", () -> requests("CheckRemoteStatus") > checks);
        // The caller's side ends the call event, but its hang-up push is lost: the next rounds answer false.
        post("FinishCallEvent", "callEventUid", caller.channel, "isTriggeredByCallee", "0", "memo", "1");
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        assertTrue(caller.events.contains("offline 2"));
    }

    /** Rings, answers as the user would and waits until the call is talking. */
    private AgoraCallActivity talk(String callType, int callerPoints) throws Exception {
        startApp();
        server.givePoints("u-caller-b", callerPoints);
        caller.join(placeCall(callType, "2"));
        AgoraCallActivity call = ring("vc".equals(callType) ? "視訊來電" : "來電");
        answer(call);
        // The call event is started three times, each restarting the call clock: when the caller
        // is seen in the channel and after each "connecting" fetch (the answer's and the join's).
        waitUntil("call event started", () -> requests("StartCallEvent") == 3);
        waitUntil("talking", () -> "即將開始".equals(text(call, R.id.callStatusTextView)));
        return call;
    }

    private void answer(AgoraCallActivity call) {
        bindableCallService();
        call.findViewById(R.id.answerButton).performClick();
        waitForRequest("StartCallEvent");
        waitUntil("time sync push", () -> deliverPushes("token-a") > 0);
    }

    /** The system's part of binding: CallService, created as bindService would create it. */
    private void bindableCallService() {
        service = Robolectric.setupService(CallService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(new Intent()));
    }

    private static PublishOptions touch() {
        PublishOptions options = new PublishOptions();
        options.setCustomType("touch");
        return options;
    }

    // ---- job 10: hang up, reject, remote hang-up

    @Test
    public void hangUpWhileTalking() throws Exception {
        AgoraCallActivity call = talk("a", 100);
        call.findViewById(R.id.hangButton).performClick();
        assertEndedFromThisSide(call, "5");
        assertTrue(caller.events.contains("offline 2"));
        waitUntil("hang-up record", () -> requested("UploadHangupRecord", "hangupRecordReason=hr-hangupByCallee"));
        call.findViewById(R.id.closeButton).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void hangButtonWhileRingingRejects() throws Exception {
        startApp();
        caller.join(placeCall("vc", "2"));
        AgoraCallActivity call = ring("視訊來電");
        call.findViewById(R.id.hangButton).performClick();
        assertEndedFromThisSide(call, "3");
        waitForRequest("AddExamEventItemReject");
        waitUntil("hang-up record", () -> requested("UploadHangupRecord", "hangupRecordReason=hr-hangupByCallee"));
    }

    @Test
    public void theCallersHangUpPushEndsTheCall() throws Exception {
        AgoraCallActivity call = talk("vc", 100);
        post("HangUpNotification", "callerUserUid", "u-caller-b", "calleeUserUid", "u-performer-a", "callEventUid", caller.channel,
                "isAgora", "1", "isCallOut", "true", "commonEndCause", "5");
        deliverPushes("token-a");
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        waitForRequest("FinishCallEvent");
        assertTrue(caller.events.contains("offline 2"));
    }

    @Test
    public void theCallerLeavingTheChannelEndsTheCall() throws Exception {
        AgoraCallActivity call = talk("vc", 100);
        caller.leave();
        assertEndedFromThisSide(call, "5");
        assertTrue(ShadowLog.getLogsForTag("RtcEngine").stream().anyMatch(l -> l.msg.equals("leaveChannel " + caller.channel + " 2")));
    }

    private void assertEndedFromThisSide(AgoraCallActivity call, String endCause) {
        waitUntil("ended", () -> "通話結束".equals(text(call, R.id.callStatusTextView)));
        waitForRequest("FinishCallEvent");
        waitUntil("hang-up push to the caller", () -> server.takePushes("token-b").stream()
                .anyMatch(p -> "ahang".equals(p.get("silentAction")) && endCause.equals(p.get("endCause"))));
        assertEquals(View.VISIBLE, call.findViewById(R.id.closeButton).getVisibility());
    }

    // ---- the caller

    /** The caller's app: creates the call event and asks the server to push it to the callee. */
    private JSONObject placeCall(String callType, String callEventType) throws Exception {
        JSONObject event = post("CreateCallEvent", "callEventType", callEventType, "callerUserUid", "u-caller-b",
                "calleeUserUid", "u-performer-a", "callerDisplayName", "Ben", "calleeDisplayName", "Anna", "callType", callType)
                .getJSONObject("item");
        String uid = event.getString("callEventUid");
        post("SetEndpoint.web", "userUid", "u-caller-b", "deviceToken", "token-b");
        post("SendAgoraCallPush", "calleeUserUid", "u-performer-a", "callerUserUid", "u-caller-b", "callEventUid", uid,
                "callType", callType, "callEventType", callEventType, "videoMode", event.getString("videoMode"));
        return event;
    }

    private JSONObject post(String servlet, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + servlet).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The caller's side in the channel: its own engine (uid 1) and signalling client. */
    private static class Caller extends IRtcEngineEventHandler implements RtmEventListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        String channel;
        RtcEngine engine;
        RtmClient rtm;

        /** Joins as the caller's app does (AgoraClient.callOut): uid 1, the caller's tokens. */
        void join(JSONObject event) throws Exception {
            channel = event.getString("callEventUid");
            RtcEngineConfig config = new RtcEngineConfig();
            config.mAppId = event.getString("agoraAppId");
            config.mEventHandler = this;
            engine = RtcEngine.create(config);
            engine.joinChannel(event.getString("agoraCallerToken"), channel, 1, new ChannelMediaOptions());
            rtm = RtmClient.create(new RtmConfig.Builder(config.mAppId, event.getString("calleeUserUid")).eventListener(this).build());
            rtm.login(event.getString("agoraCallerRtmToken"), null);
            rtm.subscribe(channel, new SubscribeOptions(), null);
        }

        void leave() {
            if (engine != null) {
                engine.leaveChannel();
                rtm.logout(null);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            events.add("joined " + uid);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            events.add("offline " + uid);
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            events.add(event.getCustomType() + " " + event.getMessage());
        }
    }

    private boolean requested(String servlet, String param) {
        return server.log().stream().anyMatch(l -> l.startsWith(servlet + " ") && l.contains(param));
    }

    private SharePool sharePool() {
        return new AppHelper().getSharePool(app);
    }

    private int requests(String servlet) {
        return (int) server.log().stream().filter(l -> l.startsWith(servlet + " ")).count();
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
