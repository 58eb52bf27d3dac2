package tw.com.gallerix.atone.activity.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;
import tw.com.gallerix.atone.HostTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.activity.dial.DialActivity;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.service.CallService;

/**
 * The host's part for calls out: this device is Ben's (u-caller-b, +886987654321); the other party
 * is the performer Anna (+886912345678), online with her own device token, who answers by joining
 * the call's Agora channel as uid 2 with her own engine and RTM client.
 */
public abstract class CallerHost extends HostTest {
    protected static final String ANNA = "u-performer-a";
    protected static final String ANNA_TOKEN = "token-a";

    /** What Anna's engine and RTM client received, in order (callbacks come on the app's threads). */
    protected final List<String> annaSaw = new CopyOnWriteArrayList<>();
    protected AgoraCallActivity call;
    private RtcEngine annaEngine;
    private RtmClient annaRtm;

    @Before
    public void setUpDevices() throws Exception {
        Application app = (Application) MyApplication.getAppContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The ringback tone the app's raw resource holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ringbacks + "/")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The system's side of binding CallService.
        CallService service = Robolectric.setupService(CallService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.new CallBinder());
        post("SetEndpoint.web", "userUid=" + ANNA + "&deviceToken=" + ANNA_TOKEN + "&deviceType=android");
        post("SetPerformerItemOnlineFromAppByUserUid", "userUid=" + ANNA + "&isSetToOnline=1");
        storeUser("u-caller-b", "k-caller-b");
        messaging().onNewToken("token-b");
    }

    /** Stops the call's timer threads, and clears the call screen's static handle as a new process would. */
    @After
    public void endProcess() {
        if (call != null) {
            call.finishTimer();
        }
        CallActivity.instance = null;
    }

    /** The main screen's dial button, as a registered user taps it. */
    protected DialActivity openDialScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.statusTextView);
        waitUntil("registered screen", () -> "+886987654321".contentEquals(status.getText()));
        main.findViewById(R.id.dialButton).performClick();
        return Robolectric.buildActivity(DialActivity.class, started(DialActivity.class)).setup().get();
    }

    /** Dials the number with the call button or the video button and opens the call screen. */
    protected AgoraCallActivity dial(String number, boolean video) {
        DialActivity dial = openDialScreen();
        ((EditText) dial.findViewById(R.id.phoneNumberText)).setText(number);
        if (video) {
            dial.onClickVideoButton(null);
        } else {
            dial.findViewById(R.id.dialButton).performClick();
        }
        call = Robolectric.buildActivity(AgoraCallActivity.class, started(AgoraCallActivity.class)).setup().get();
        return call;
    }

    protected Intent started(Class<?> activity) {
        Intent[] found = new Intent[1];
        waitUntil(activity.getSimpleName() + " started", () -> {
            Intent next;
            while ((next = shadowOf((Application) MyApplication.getAppContext()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected String text(int viewId) {
        return ((TextView) call.findViewById(viewId)).getText().toString();
    }

    /** The server's log line of the servlet's last request, or "" when it was not called. */
    protected String request(String servlet) {
        List<String> log = server.log();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith(servlet + " ")) {
                return log.get(i);
            }
        }
        return "";
    }

    /** The calls made on the app's engine and Anna's (the stand-in logs each, tag RtcEngine). */
    protected List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RtcEngine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Anna answers: her engine joins the call's channel as uid 2 and her RTM client subscribes. */
    protected void annaJoins() throws Exception {
        String channel = call.getCallEventItem().getCallEventUid();
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = MyApplication.getAppContext();
        config.mAppId = call.getCallEventItem().getAgoraAppId();
        config.mEventHandler = new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                annaSaw.add("joined " + uid);
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                annaSaw.add("offline " + uid);
            }
        };
        annaEngine = RtcEngine.create(config);
        annaRtm = RtmClient.create(new RtmConfig.Builder(config.mAppId, ANNA).eventListener(new RtmEventListener() {
            @Override
            public void onMessageEvent(MessageEvent event) {
                annaSaw.add("message " + event.getCustomType());
            }
        }).build());
        SubscribeOptions options = new SubscribeOptions();
        options.setWithMessage(true);
        annaRtm.subscribe(channel, options, null);
        annaEngine.joinChannel(call.getCallEventItem().getAgoraCalleeToken(), channel, 2, new ChannelMediaOptions());
    }

    protected void annaLeaves() {
        annaEngine.leaveChannel();
        annaRtm.logout(null);
    }

    /** A request from Anna's own device to the server. */
    private void post(String servlet, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + servlet).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        connection.disconnect();
    }
}
