/*
 * Sets up calls between the app on this device and a second side played by the test. The helpers
 * open the app's screens as the app or the system would and wait on the server's request log,
 * while a Party joins the same Agora channel and signalling channel with its own engine and client
 * and records what it sees. JUnit runs this class's @After before HostTest's, so a running call is
 * ended while the server and the screen instance still exist.
 */
package tw.com.gallerix.atone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.EngineHandler;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.CallDataHolder;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.activity.dial.DialActivity;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.service.CallService;

/**
 * The host for call jobs: the user grants the call permissions, the app runs on this device, and
 * the other side of the call (the other phone, or the web) is played by the test through the
 * server replacement and the Agora stand-ins.
 */
public abstract class OtherPartyTest extends HostTest {

    /**
     * The Robolectric application; the screens and services here are built on it.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the Party constructor; endCall leaves it after the test.
     */
    protected Party party;
    /** The CallService the system binds for the call screen. */
    protected CallService callService;

    @Before
    public void grantCallPermissions() {
        // Granted before the test starts any screen, so the app finds the permissions already
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The device's media player can play the app's raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void endCall() {
        if (party != null) {
            // The second side leaves both channels before the app's call screen is ended.
            party.leave();
        }
        // Null when no call screen was opened during the test.
        CallActivity call = CallActivity.getInstance();
        if (call != null) {
            call.finishActivityProcess(false, false, "test");
            call.finishActivityProcess(true, false, "test");
        }
    }

    /** A request of the other side's app (or the web) to the server replacement. */
    protected JSONObject post(String servlet, String... keysAndValues) throws IOException, JSONException {
        // The arguments are key, value pairs: ("a", "1", "b", "x y") gives "a=1&b=x+y"; an odd
        // count throws ArrayIndexOutOfBoundsException.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "")
                    .append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + servlet).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException when the server answers with an error status, so a
        // failed request fails the test.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A call event as the caller's app (DialController) or the web creates it. */
    protected CallEventItem createCall(String callEventType, String callerUserUid, String calleeUserUid, String callType)
            throws IOException, JSONException {
        // The server's answer carries the new event as a string under "item", which CallEventItem
        // parses.
        return new CallEventItem(post("CreateCallEvent", "callEventType", callEventType, "callerUserUid", callerUserUid,
                "calleeUserUid", calleeUserUid, "callType", callType).getString("item"));
    }

    /** The other user's phone: registered with its push token, and for a performer, online. */
    protected void otherPhone(String userUid, String deviceToken) throws IOException, JSONException {
        // Registers the device token for the user, as the app would on the other phone.
        post("SetEndpoint.web", "userUid", userUid, "deviceToken", deviceToken);
        post("SetPerformerItemOnlineFromAppByUserUid", "userUid", userUid, "isSetToOnline", "1");
    }

    /** The app started with a stored user and push token, on its registered screen. */
    protected ActivityController<MainActivity> startMainAs(String userUid, String userKey, String deviceToken) {
        // Stored user and token are both in place before MainActivity starts.
        storeUser(userUid, userKey);
        messaging().onNewToken(deviceToken);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = main.get().findViewById(R.id.statusTextView);
        // Waits until the status line shows a number with the +886 prefix.
        waitUntil("the registered screen", () -> status.getText().toString().startsWith("+886"));
        return main;
    }

    /** The call screen as MainActivity opens it for a relayed incoming call. */
    protected AgoraCallActivity openAsCallee(CallEventItem cei) {
        // The static method asks the system to start the call screen; the test picks that start
        // request up and opens it itself.
        MainActivity.intentToAnswerAgoraCall(cei);
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** The call screen as DialActivity.intentToCall opens it for a dialled call. */
    protected AgoraCallActivity openAsCaller(CallEventItem cei) {
        Intent intent = new Intent(app, AgoraCallActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("callEventItem", cei);
        bundle.putBoolean("isCallOut", true);
        intent.putExtras(bundle);
        // The call data goes both into the extras and into CallDataHolder, as the dial path leaves
        // it.
        CallDataHolder.getHolder().setCallEventItem(cei);
        CallDataHolder.getHolder().setIsCallOut(true);
        return open(intent);
    }

    /** The system's part: opens the call screen the app started, and binds CallService when it asks. */
    protected AgoraCallActivity open(Intent intent) {
        // Robolectric does not start a requested activity on its own, so the screen is built and
        // taken through its lifecycle here.
        AgoraCallActivity call = Robolectric.buildActivity(AgoraCallActivity.class, intent).setup().get();
        // setupService creates the service and runs its onCreate.
        callService = Robolectric.setupService(CallService.class);
        // From here on, a bindService for CallService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                callService.onBind(new Intent(app, CallService.class)));
        return call;
    }

    /** The main screen's dial button, as the caller Ben taps it, with the performer Anna online on her phone. */
    protected DialActivity openDialScreen() throws Exception {
        // The performer is registered and online before the caller's app starts.
        otherPhone("u-performer-a", "token-a");
        // The caller's app starts registered, with its own token.
        MainActivity main = startMainAs("u-caller-b", "k-caller-b", "token-b").get();
        assertEquals("+886987654321", text(main, R.id.statusTextView));
        main.findViewById(R.id.dialButton).performClick();
        // The tap only records a start request; building the activity from that intent does the
        // system's part.
        return Robolectric.buildActivity(DialActivity.class, waitForStart(DialActivity.class)).setup().get();
    }

    /** Dials the number with the call button or the video button and opens the call screen. */
    protected AgoraCallActivity dial(String number, boolean video) throws Exception {
        DialActivity dial = openDialScreen();
        ((EditText) dial.findViewById(R.id.phoneNumberText)).setText(number);
        if (video) {
            // The video path calls the click handler directly, with no view.
            dial.onClickVideoButton(null);
        } else {
            dial.findViewById(R.id.dialButton).performClick();
        }
        // Waits for the start request the dial produced, then opens the call screen and binds
        // CallService.
        return open(waitForStart(AgoraCallActivity.class));
    }

    /** The last start of the activity the app asked the system for since the last look, or null. */
    protected Intent started(Class<?> activity) {
        Intent found = null;
        // Drains every queued start request: starts of other activities are dropped, and of
        // several matches the last one wins.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                found = next;
            }
        }
        return found;
    }

    protected Intent waitForStart(Class<?> activity) {
        // A one-slot array lets the lambda hand the found intent out.
        Intent[] found = new Intent[1];
        // The condition stores the result of each try, so found[0] holds the intent once the wait
        // ends.
        waitUntil(activity.getSimpleName() + " started", () -> (found[0] = started(activity)) != null);
        return found[0];
    }

    protected static String text(Activity activity, int viewId) {
        TextView view = activity.findViewById(viewId);
        // Null when the screen has no view with that id.
        return view == null ? null : view.getText().toString();
    }

    /** Waits until the app has sent no request for half a second (the call clock stands still). */
    protected void settle() {
        // last holds the time of the last change and the log size seen then; arrays let the lambda
        // update them.
        long[] last = {System.currentTimeMillis(), server.log().size()};
        waitUntil("the requests to settle", () -> {
            if (server.log().size() != last[1]) {
                last[0] = System.currentTimeMillis();
                last[1] = server.log().size();
            }
            // Half a second without a new log line counts as settled, within the ten seconds of
            // waitUntil.
            return System.currentTimeMillis() - last[0] > 500;
        });
    }

    /** The handler the app created its engine with, to hand it what the engine reports. */
    protected IRtcEngineEventHandler appEngine(CallActivity call) {
        // Reaches the engine through the call screen's share pool and Agora client, then reads the
        // handler it was created with.
        return EngineHandler.of(call.getSharePool().getAgoraClient().getmRtcEngine());
    }

    protected static IRtcEngineEventHandler.AgoraFacePositionInfo[] faces(int count) {
        // Default-constructed entries; a count of zero gives an empty array.
        IRtcEngineEventHandler.AgoraFacePositionInfo[] faces = new IRtcEngineEventHandler.AgoraFacePositionInfo[count];
        for (int i = 0; i < count; i++) {
            faces[i] = new IRtcEngineEventHandler.AgoraFacePositionInfo();
        }
        return faces;
    }

    /** Waits for a server log line that starts with the servlet (or "push token") and holds every fragment. */
    protected void waitForLine(String start, String... fragments) {
        // A line matches when it starts with the given start and a space and contains every
        // fragment, in any order.
        waitUntil(start + " " + String.join(" ", fragments), () -> server.log().stream()
                .anyMatch(line -> line.startsWith(start + " ") && containsAll(line, fragments)));
    }

    protected boolean logged(String start, String... fragments) {
        // The same match as waitForLine, checked once without waiting.
        return server.log().stream().anyMatch(line -> line.startsWith(start + " ") && containsAll(line, fragments));
    }

    /** The server's log line of the servlet's last request, or "" when it was not called. */
    protected String request(String servlet) {
        List<String> log = server.log();
        // Searches from the end, so the newest matching line wins.
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith(servlet + " ")) {
                return log.get(i);
            }
        }
        return "";
    }

    /** The calls made on the engines (the stand-in logs each, tag RtcEngine). */
    protected List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RtcEngine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static boolean containsAll(String line, String... fragments) {
        // With no fragments the loop is skipped and every line matches.
        for (String fragment : fragments) {
            if (!line.contains(fragment)) {
                return false;
            }
        }
        return true;
    }

    /** The other phone in the call: its own engine in the channel and its signalling client. */
    protected class Party {
        /** What its engine and signalling client saw, in order: "joined <uid>", "offline <uid>", "<customType> <message>". */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final CallEventItem cei;
        /**
         * Chooses the tokens, user uid and engine uid of the caller side or of the callee side.
         */
        private final boolean isCaller;
        private final RtcEngine engine;
        private final RtmClient rtm;

        /**
         * Construction signs in and subscribes at once, but the engine enters the channel only on
         * join.
         */
        public Party(CallEventItem cei, boolean isCaller) throws Exception {
            this.cei = cei;
            this.isCaller = isCaller;
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = app;
            config.mAppId = cei.getAgoraAppId();
            // Only joins and leaves are recorded; other engine events keep the handler's default
            // behaviour.
            config.mEventHandler = new IRtcEngineEventHandler() {
                @Override
                public void onUserJoined(int uid, int elapsed) {
                    events.add("joined " + uid);
                }

                @Override
                public void onUserOffline(int uid, int reason) {
                    events.add("offline " + uid);
                }
            };
            engine = RtcEngine.create(config);
            // The signalling client signs in under the side's own user uid, with that side's
            // token.
            rtm = RtmClient.create(new RtmConfig.Builder(cei.getAgoraAppId(), isCaller ? cei.getCallerUserUid() : cei.getCalleeUserUid())
                    .eventListener(new RtmEventListener() {
                        @Override
                        public void onMessageEvent(MessageEvent event) {
                            // Each signalling message is recorded with its custom type first.
                            events.add(event.getCustomType() + " " + event.getMessage());
                        }
                    }).build());
            rtm.login(isCaller ? cei.getAgoraCallerRtmToken() : cei.getAgoraCalleeRtmToken(), null);
            SubscribeOptions options = new SubscribeOptions();
            options.setWithMessage(true);
            // The call event uid names both the signalling channel and the engine channel; message
            // payloads are delivered with each event.
            rtm.subscribe(cei.getCallEventUid(), options, null);
            // Registers itself so endCall leaves the channels after the test.
            party = this;
        }

        public void join() {
            // The caller side joins as uid 1 and the callee side as uid 2.
            engine.joinChannel(isCaller ? cei.getAgoraCallerToken() : cei.getAgoraCalleeToken(), cei.getCallEventUid(),
                    isCaller ? 1 : 2, new ChannelMediaOptions());
            // Idling delivers the resulting callbacks to the app before returning.
            shadowOf(Looper.getMainLooper()).idle();
        }

        public void publish(String message, String customType) {
            PublishOptions options = new PublishOptions();
            // received() matches the recorded events on this same type prefix.
            options.setCustomType(customType);
            rtm.publish(cei.getCallEventUid(), message, options, null);
            shadowOf(Looper.getMainLooper()).idle();
        }

        public boolean received(String customType, String fragment) {
            // Events are recorded as "<customType> <message>", so the type must be followed by a
            // space to match.
            return events.stream().anyMatch(s -> s.startsWith(customType + " ") && s.contains(fragment));
        }

        public void leave() {
            engine.leaveChannel();
            rtm.logout(null);
        }
    }
}
