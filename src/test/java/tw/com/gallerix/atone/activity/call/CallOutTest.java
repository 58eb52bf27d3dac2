/*
 * Plays the callee's phone while the app dials as the caller. dial places the call; once
 * SendAgoraCallPush is logged, a Party built from the activity's call event joins the channel as
 * uid 2. callStatus reaching 2 means talking. Each test then acts on the call screen or the party
 * and checks the server's request log, the engine calls and the party's events. No answer, no
 * points and a lost network are separate paths.
 */
package tw.com.gallerix.atone.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import java.util.List;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.helper.ConfigHelper;

/**
 * The caller's call once placed: the callee answering (job 7), hanging up (job 10), the call
 * controls (job 11), the connection lost (job 18), and the rules they rest on: points, no answer,
 * the callee leaving. The callee is the performer Anna, whose phone answers as uid 2.
 */
public class CallOutTest extends OtherPartyTest {

    /**
     * Set by talk or dial in each test. JUnit makes a new test instance per test, so it never
     * carries over.
     */
    private AgoraCallActivity call;

    /**
     * 100 points are given before dialing so the points check passes. video chooses a video or an
     * audio call.
     */
    private void talk(boolean video) throws Exception {
        server.givePoints("u-caller-b", 100);
        call = dial("0912345678", video);
        waitForRequest("SendAgoraCallPush");
        new Party(call.getCallEventItem(), false).join();
        waitUntil("talking", () -> call.callStatus == 2);
    }

    @Test
    public void calleeJoiningStartsTheTalk() throws Exception {
        talk(false);
        // StartCallEvent must name this call's own event uid, and the party must see the app join
        // as uid 1.
        assertTrue(request("StartCallEvent").contains("callEventUid=" + call.getCallEventItem().getCallEventUid()));
        assertTrue(party.events.contains("joined 1"));
        // The trial seconds run first ("starting soon"), then the call timer; touches go to the
        // other side over RTM.
        waitUntil("trial", () -> "即將開始".equals(text(call, R.id.callStatusTextView)));
        waitUntil("touch over RTM", () -> party.received("touch", ""));
        assertEquals(2, call.callStatus);
        // An empty result means no UploadHangupRecord has been logged, so the call was not cut
        // short after the callee joined.
        assertEquals("", request("UploadHangupRecord"));
    }

    @Test
    public void callerWithoutPointsIsHungUpForNoPoints() throws Exception {
        // No points are given, so once the callee joins the app uploads a no-points record, sends
        // the hang-up notification and leaves the channel.
        call = dial("0912345678", false);
        waitForRequest("SendAgoraCallPush");
        new Party(call.getCallEventItem(), false).join();
        waitForRequest("UploadHangupRecord");
        assertTrue(request("UploadHangupRecord").contains("hangupRecordReason=hr-noPoints"));
        waitForRequest("HangUpNotification");
        waitUntil("Anna sees the caller leave", () -> party.events.contains("offline 1"));
        waitUntil("ended", () -> call.getString(R.string.callFinished).equals(text(call, R.id.callStatusTextView)));
    }

    @Test
    public void hangButtonEndsTheCallAndCloseButtonClosesTheScreen() throws Exception {
        talk(false);
        View hang = call.findViewById(R.id.hangButton);
        waitUntil("hang button enabled", hang::isEnabled); // off for 6 s after dialing
        hang.performClick();
        waitForRequest("UploadHangupRecord");
        assertTrue(request("UploadHangupRecord").contains("hangupRecordReason=hr-hangupByCaller"));
        waitForRequest("FinishCallEvent");
        waitForRequest("HangUpNotification");
        // isCallOut=true in the hang-up notification marks this side as the caller.
        assertTrue(request("HangUpNotification").contains("isCallOut=true"));
        assertTrue(server.takePushes("token-a").stream().anyMatch(p -> "ahang".equals(p.get("silentAction"))));
        assertTrue(party.events.contains("offline 1"));
        assertEquals(call.getString(R.string.callFinished), text(call, R.id.callStatusTextView));
        View close = call.findViewById(R.id.closeButton);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void calleeLeavingEndsTheCall() throws Exception {
        talk(false);
        party.leave();
        waitForRequest("FinishCallEvent");
        waitForRequest("HangUpNotification");
        waitUntil("ended", () -> call.getString(R.string.callFinished).equals(text(call, R.id.callStatusTextView)));
        assertTrue(engineCalls().contains("leaveChannel " + call.getCallEventItem().getCallEventUid() + " 1"));
    }

    @Test
    public void unansweredCallEndsAsNoAnswerAfter60Seconds() throws Exception {
        call = dial("0912345678", false);
        waitForRequest("SendAgoraCallPush");
        // The 60 s timer the placed call armed; its time comes at once here.
        assertNotNull(call.startCallTimer);
        // The real timer is cancelled before its task is run directly, so the no-answer path fires
        // now and cannot fire a second time later.
        call.startCallTimer.cancel();
        call.startCallTimerTask.run();
        waitForRequest("HangUpNotification");
        // The trailing comma makes the match exact, so a cause such as 10 or 12 cannot pass for 1.
        assertTrue(request("HangUpNotification").contains("commonEndCause=1,"));
        waitUntil("no answer", () -> call.getString(R.string.noResponse).equals(text(call, R.id.callStatusTextView)));
        assertTrue(engineCalls().contains("leaveChannel " + call.getCallEventItem().getCallEventUid() + " 1"));
    }

    @Test
    public void controlsMuteSpeakerCameraAndVolume() throws Exception {
        talk(true);
        View mute = call.findViewById(R.id.muteButton);
        mute.performClick();
        // last returns the latest engine call with this prefix, so each click is checked against
        // the state it just set. The background flips between the plain and disabled drawables.
        assertEquals("muteLocalAudioStream true", last(engineCalls(), "muteLocalAudioStream"));
        assertEquals(R.drawable.round_mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        mute.performClick();
        assertEquals("muteLocalAudioStream false", last(engineCalls(), "muteLocalAudioStream"));
        assertEquals(R.drawable.round_mute_disabled, shadowOf(mute.getBackground()).getCreatedFromResId());

        View speaker = call.findViewById(R.id.speakerButton); // a video call starts on the speaker
        speaker.performClick();
        assertEquals("setEnableSpeakerphone false", last(engineCalls(), "setEnableSpeakerphone"));
        assertEquals(R.drawable.round_speaker_disabled, shadowOf(speaker.getBackground()).getCreatedFromResId());
        speaker.performClick();
        assertEquals("setEnableSpeakerphone true", last(engineCalls(), "setEnableSpeakerphone"));
        assertEquals(R.drawable.round_speaker, shadowOf(speaker.getBackground()).getCreatedFromResId());

        call.findViewById(R.id.switchCamButton).performClick();
        // One switch from the front camera, which the call starts with, goes to the rear one.
        assertEquals("switchCamera rear", last(engineCalls(), "switchCamera"));

        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // With notification policy access granted, the volume-up key must be consumed by onKeyDown
        // and raise ConfigHelper.audioStream by exactly one step.
        shadowOf((NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        int volume = audio.getStreamVolume(ConfigHelper.audioStream);
        assertTrue(call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(ConfigHelper.audioStream));
    }

    @Test
    public void losingTheConnectionShowsTheUnstableNetworkInfo() throws Exception {
        talk(false);
        // null stands for no network. The info text is asserted at once, without a wait.
        network(null);
        assertEquals("網路狀態不穩", text(call, R.id.miniInfoTextView));
    }

    /**
     * Scans every call and overwrites on each match, so the last match wins. With no match it
     * returns the empty string, which fails the equality checks above.
     */
    private static String last(List<String> calls, String method) {
        String found = "";
        for (String c : calls) {
            if (c.startsWith(method)) {
                found = c;
            }
        }
        return found;
    }
}
