// Stand-in for Agora's RtcEngine (not the vendor's library). It carries no audio or video: the
// engines of one channel meet inside this process (a static map of channel to joined engines),
// so a second party (another engine, e.g. a test's) can join and leave. Event callbacks are
// delivered synchronously on the calling thread, to keep runs deterministic under Robolectric;
// a peer's onUserJoined can therefore arrive before the joining side has finished its own setup.
// Every call is written to android.util.Log under the tag "RtcEngine" (e.g.
// "muteLocalAudioStream true"), where a test can read it (ShadowLog).
package io.agora.rtc2;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.agora.rtc2.video.VideoCanvas;

public abstract class RtcEngine {

    private static final String TAG = "RtcEngine";
    /** Joined engines by channel name. Guarded by itself. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();

    final IRtcEngineEventHandler handler;
    String channelId;
    int uid;
    boolean frontCamera = true;

    private RtcEngine(RtcEngineConfig config) {
        this.handler = config.mEventHandler;
    }

    /**
     * Nothing is checked: the context and app ID go unused and the call never throws, whereas the
     * SDK's create throws when the engine fails to initialize.
     */
    public static RtcEngine create(RtcEngineConfig config) throws Exception {
        Log.i(TAG, "create " + config.mAppId);
        return new RtcEngine(config) {};
    }

    /** The SDK's engine is released here; the stand-in holds nothing native, so this only logs. */
    public static void destroy() {
        Log.i(TAG, "destroy");
    }

    /**
     * The token and options are ignored, and uid 0 stays 0; the SDK checks the token, applies the
     * options and, for uid 0, assigns a uid that it reports in onJoinChannelSuccess.
     */
    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        Log.i(TAG, "joinChannel " + channelId + " " + uid);
        if (channelId == null) {
            return -2; // invalid argument
        }
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (this.channelId != null) {
                return -17; // already in a channel
            }
            List<RtcEngine> members = CHANNELS.get(channelId);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelId, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
            this.channelId = channelId;
            this.uid = uid;
        }
        if (handler != null) {
            // elapsed is always 0 here; the SDK reports the milliseconds since joinChannel was
            // called.
            handler.onJoinChannelSuccess(channelId, uid, 0);
        }
        for (RtcEngine other : others) {
            if (!isIn(this, channelId) || !isIn(other, channelId)) {
                continue; // one of them left during an earlier callback
            }
            if (other.handler != null) {
                other.handler.onUserJoined(uid, 0);
            }
            if (handler != null && isIn(this, channelId) && isIn(other, channelId)) {
                handler.onUserJoined(other.uid, 0);
            }
        }
        return 0;
    }

    public int leaveChannel() {
        Log.i(TAG, "leaveChannel " + channelId + " " + uid);
        String left;
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channelId == null) {
                return 0;
            }
            left = channelId;
            List<RtcEngine> members = CHANNELS.get(left);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(left);
            }
            others = new ArrayList<>(members);
            channelId = null;
        }
        for (RtcEngine other : others) {
            if (other.handler != null && isIn(other, left)) {
                other.handler.onUserOffline(uid, 0); // 0: USER_OFFLINE_QUIT
            }
        }
        return 0;
    }

    private static boolean isIn(RtcEngine engine, String channel) {
        synchronized (CHANNELS) {
            return channel.equals(engine.channelId);
        }
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        Log.i(TAG, "setupLocalVideo " + canvas);
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        Log.i(TAG, "setupRemoteVideo " + canvas);
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        Log.i(TAG, "enableLocalVideo " + enabled);
        return 0;
    }

    public int enableVideo() {
        Log.i(TAG, "enableVideo");
        return 0;
    }

    public int disableVideo() {
        Log.i(TAG, "disableVideo");
        return 0;
    }

    public int enableFaceDetection(boolean enabled) {
        Log.i(TAG, "enableFaceDetection " + enabled);
        return 0;
    }

    public int startPreview() {
        Log.i(TAG, "startPreview");
        return 0;
    }

    public int stopPreview() {
        Log.i(TAG, "stopPreview");
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        Log.i(TAG, "muteLocalAudioStream " + muted);
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        Log.i(TAG, "setEnableSpeakerphone " + enabled);
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        Log.i(TAG, "switchCamera " + (frontCamera ? "front" : "rear"));
        return 0;
    }
}
