/*
 * Drives the show-face check of a video call from both ends: the app runs the real
 * AgoraCallActivity while the test plays the other phone through a Party, posted server requests
 * and delivered pushes. answeredCall and placedCall each build a show-face ("sf") video call with
 * 600 points given to the caller, wait until callStatus is 2 and deliver the one pending time-sync
 * push. Both store the call event in cei, which performerReports and the later posts read, so a
 * test must build its call first. Faces are fed straight into the activity's engine with
 * onFacePositionChanged, and the trial is passed by advancing the shadow clock.
 */
package tw.com.gallerix.atone.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.item.CallEventItem;

/**
 * Job 12: the show-face check of a performed video call ("sf"), with the app answering and with
 * the app calling. The call clock (AgoraCallActivity) runs on Robolectric's clock, so a test moves
 * past the trial period (10 s in data.json) by advancing it.
 */
@Config(instrumentedPackages = "tw.com.gallerix.atone.activity.call.agora")
public class ShowFaceTest extends OtherPartyTest {

    /**
     * CALLER always places the call and PERFORMER always receives it, whichever of the two the app
     * runs as.
     */
    private static final String CALLER = "u-caller-b";
    private static final String PERFORMER = "u-performer-a";

    /**
     * The call event of the running test, set by answeredCall or placedCall; it stays null until
     * one of them has run.
     */
    private CallEventItem cei;

    /** The performer's app answers a show-face call from the caller's phone (played here). */
    private AgoraCallActivity answeredCall() throws Exception {
        // The app runs as the performer with token-a and the played caller holds token-b, so
        // pushes the app sends to the caller are checked as "push token-b" log lines.
        startMainAs(PERFORMER, "k-performer-a", "token-a");
        otherPhone(CALLER, "token-b");
        server.givePoints(CALLER, 600);
        server.setVideoMode("sf");
        cei = createCall("2", CALLER, PERFORMER, "vc");
        // The played caller joins the channel before the app opens the incoming call and answers
        // it; in placedCall the order is reversed, because the app opens first there.
        new Party(cei, true).join();
        AgoraCallActivity call = openAsCallee(cei);
        call.onClickAnswerButton(call.answerButton);
        waitUntil("talking", () -> call.callStatus == 2);
        settle();
        // Pushes to token-a reach the app only when deliverPushes runs, so the sync arrives after
        // the call is talking and has settled.
        deliverPushes("token-a"); // the time sync
        return call;
    }

    /** The caller's app places a show-face call; the performer's phone (played here) answers. */
    private AgoraCallActivity placedCall() throws Exception {
        startMainAs(CALLER, "k-caller-b", "token-b");
        otherPhone(PERFORMER, "token-a");
        server.givePoints(CALLER, 600);
        server.setVideoMode("sf");
        cei = createCall("2", CALLER, PERFORMER, "vc");
        AgoraCallActivity call = openAsCaller(cei);
        new Party(cei, false).join();
        waitUntil("talking", () -> call.callStatus == 2);
        settle();
        deliverPushes("token-b"); // the time sync
        return call;
    }

    /**
     * Reads the counter text before the jump, then waits until it changes. The test goes on only
     * after the call timer has ticked on the new time.
     */
    private void advanceCallClock(int seconds, AgoraCallActivity call) {
        String before = call.counterTextViewForVideo.getText().toString();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        waitUntil("a timer tick", () -> !before.contentEquals(call.counterTextViewForVideo.getText()));
    }

    /** What the performer's app sends about its face during the trial, relayed by the server to the caller. */
    private void performerReports(boolean hasFace, int noFaceSeconds) throws Exception {
        // Posts a faceDetectInfo push as the server would relay it, always marked as during the
        // trial with detection on and firstFaceType 1. The assert checks that exactly one push
        // reached token-b, which is the app only in placedCall.
        post("PushFaceDetectInfo", "faceDetectPushType", "faceDetectInfo", "calleeUserUid", PERFORMER,
                "callerUserUid", CALLER, "callEventUid", cei.getCallEventUid(), "noFaceSeconds", String.valueOf(noFaceSeconds),
                "isHasFace", hasFace ? "1" : "0", "isDuringTrial", "1", "isTurnOnDetectFace", "1",
                "publishTimestamp", String.valueOf(System.currentTimeMillis()), "firstFaceType", "1");
        assertEquals(1, deliverPushes("token-b"));
    }

    @Test
    public void answeringSideReportsItsFaceAndAnswersTheCallersControl() throws Exception {
        AgoraCallActivity call = answeredCall();
        // Eleven seconds takes the call past the trial, so the face reports below go out with
        // isDuringTrial=0.
        advanceCallClock(11, call);

        // One face in a 640 by 480 frame: the app must both push fdi to token-b and send a
        // faceResult signal that the party receives.
        appEngine(call).onFacePositionChanged(640, 480, faces(1));
        waitForLine("push token-b", "silentAction=fdi", "isHasFace=1", "isDuringTrial=0");
        assertTrue(party.received("faceResult", "\"isHasFace\":\"1\""));

        // With no face, besides the push and the signal, the app shows its no-face text, blurs its
        // own preview and uploads a call event record for this call.
        appEngine(call).onFacePositionChanged(640, 480, faces(0));
        waitForLine("push token-b", "silentAction=fdi", "isHasFace=0", "isDuringTrial=0");
        assertTrue(party.received("faceResult", "\"isHasFace\":\"0\""));
        assertEquals("無法偵測到您的臉\n系統將結束通話", call.showFaceStatusTextView.getText().toString());
        assertTrue(call.localCoveredView.isBlurred());
        assertTrue(logged("UploadCallEventRecord", "callEventUid=" + cei.getCallEventUid()));

        // The caller switching the check off reaches the app as a switchFace signal, and the app
        // answers with an fdcr push saying detection is off.
        party.publish("{\"signalType\":\"switchFace\"}", "switchFace");
        waitForLine("push token-b", "silentAction=fdcr", "isTurnOnDetectFace=0");
        assertEquals("對方已關閉秀秀臉功能", call.showFaceButtonInfo.getText().toString());

        // The caller's control push turning detection back on is delivered to token-a, and the app
        // must confirm it with fdcr isTurnOnDetectFace=1.
        post("PushFaceDetectInfo", "faceDetectPushType", "faceDetectControl", "calleeUserUid", PERFORMER,
                "callerUserUid", CALLER, "callEventUid", cei.getCallEventUid(),
                "publishTimestamp", String.valueOf(System.currentTimeMillis()), "isTurnOnDetectFace", "1");
        assertEquals(1, deliverPushes("token-a"));
        waitForLine("push token-b", "silentAction=fdcr", "isTurnOnDetectFace=1");
    }

    @Test
    public void callingSideShowsThePerformersFaceAndSwitchesTheCheckOff() throws Exception {
        AgoraCallActivity call = placedCall();

        // A no-face report during the trial makes the caller's app warn and blur the remote view.
        // The next report, with a face and 3 no-face seconds, clears the blur and shows the count
        // as "O: 3".
        performerReports(false, 0);
        assertEquals("對方目前沒有秀臉\n系統將結束通話", call.showFaceStatusTextView.getText().toString());
        assertTrue(call.remoteCoveredView.isBlurred());
        performerReports(true, 3);
        assertEquals("O: 3", call.showFaceStatusTextView.getText().toString());
        assertFalse(call.remoteCoveredView.isBlurred());

        advanceCallClock(40, call);
        assertEquals("00:27", call.counterTextViewForVideo.getText().toString()); // 40 s - 10 s trial - 3 s without a face
        // Past the trial the button acts: the app pushes fdc with isTurnOn=0 to token-a and sends
        // a switchFace signal, unlike the refused tap in
        // callingSideCannotSwitchTheCheckOffDuringTheTrial.
        call.onClickShowFaceButton(call.showFaceButton);
        waitForLine("push token-a", "silentAction=fdc", "isTurnOn=0");
        assertTrue(party.received("switchFace", "switchFace"));
        assertEquals("秀秀臉功能已關閉", call.showFaceButtonInfo.getText().toString());

        // Hanging up does not end the call at once. The app first pushes a sync request (fdsrqs)
        // to the performer and sends no HangUpNotification while it waits.
        call.onClickHangButton(call.hangButton);
        waitForLine("push token-a", "silentAction=fdsrqs", "receiverUserUid=" + PERFORMER);
        assertFalse(logged("HangUpNotification"));
        // The performer's sync response, with 3 no-face seconds and detection off, is delivered to
        // token-b. Only then does the app send HangUpNotification and FinishCallEvent.
        post("PushFaceDetectInfo", "faceDetectPushType", "faceDetectSyncResponse", "senderUserUid", PERFORMER,
                "receiverUserUid", CALLER, "callEventUid", cei.getCallEventUid(), "noFaceSeconds", "3", "isHasFace", "1",
                "isTurnOnDetectFace", "0", "publishTimestamp", String.valueOf(System.currentTimeMillis()), "firstFaceType", "6");
        assertEquals(1, deliverPushes("token-b"));
        waitForLine("HangUpNotification", "callEventUid=" + cei.getCallEventUid());
        waitForLine("FinishCallEvent", "callEventUid=" + cei.getCallEventUid());
    }

    @Test
    public void noFaceUploadsGoOnAfterFourFailDuringANetworkOutage() throws Exception {
        AgoraCallActivity call = answeredCall();
        advanceCallClock(11, call);
        // After the trial a face leads to one upload that succeeds; the server URL then points at
        // a closed local port so that the following uploads fail.
        appEngine(call).onFacePositionChanged(640, 480, faces(1));
        waitUntil("first upload", () -> requests("UploadCallEventRecord") == 1);
        String serverUrl = ConfigHelper.serverUrl;
        ConfigHelper.serverUrl = "http://127.0.0.1:1/"; // the network is down: nothing answers
        for (int failed = 1; failed <= 4; failed++) {
            // The app uploads the time without a face at most every 3 s (of the device's clock).
            Thread.sleep(3100);
            appEngine(call).onFacePositionChanged(640, 480, faces(0));
            // Copied into an effectively final local because the lambda cannot capture the
            // changing loop variable.
            int expected = failed;
            // Failures are counted from ConnectionHelper log lines that name the servlet, since a
            // request that fails never reaches the server's request count.
            waitUntil("failed upload " + failed, () -> ShadowLog.getLogsForTag("ConnectionHelper").stream()
                    .filter(l -> l.msg.contains("servletName:UploadCallEventRecord")).count() == expected);
        }
        // After four failures the URL is restored, and the fifth no-face report must still upload,
        // taking the server's count to 2.
        ConfigHelper.serverUrl = serverUrl;
        Thread.sleep(3100);
        appEngine(call).onFacePositionChanged(640, 480, faces(0));
        waitUntil("upload after the outage", () -> requests("UploadCallEventRecord") == 2);
    }

    @Test
    public void duringTheTrialTheCallerStaysCoveredAndFacesAreMarkedAsTrial() throws Exception {
        AgoraCallActivity call = answeredCall();

        // During the trial a face is pushed with isDuringTrial=1, and the remote view stays
        // covered.
        appEngine(call).onFacePositionChanged(640, 480, faces(1));
        waitForLine("push token-b", "silentAction=fdi", "isHasFace=1", "isDuringTrial=1");
        assertTrue(call.remoteCoveredView.isCovered());

        advanceCallClock(11, call);
        // After the trial a face report that follows a no-face report goes out with
        // isDuringTrial=0 and uncovers the remote view.
        appEngine(call).onFacePositionChanged(640, 480, faces(0));
        appEngine(call).onFacePositionChanged(640, 480, faces(1));
        waitForLine("push token-b", "silentAction=fdi", "isHasFace=1", "isDuringTrial=0");
        assertFalse(call.remoteCoveredView.isCovered());
    }

    @Test
    public void callingSideCannotSwitchTheCheckOffDuringTheTrial() throws Exception {
        AgoraCallActivity call = placedCall();

        // The tap comes right after the call starts talking, still inside the trial. The app only
        // shows a toast and sends neither a switchFace signal nor a faceDetectControl request.
        call.onClickShowFaceButton(call.showFaceButton);

        assertEquals("開始通話後才能切換", ShadowToast.getTextOfLatestToast());
        assertFalse(party.received("switchFace", ""));
        assertFalse(logged("PushFaceDetectInfo", "faceDetectPushType=faceDetectControl,"));
    }

    @Test
    public void callingSideHangsUpByForceWhenThePerformerDoesNotAnswerTheSync() throws Exception {
        AgoraCallActivity call = placedCall();
        // Here the performer never answers the sync request, so after the fdsrqs push the app
        // hangs up on its own and also pushes ahang to token-a.
        performerReports(true, 0);

        call.onClickHangButton(call.hangButton);
        waitForLine("push token-a", "silentAction=fdsrqs");
        waitForLine("HangUpNotification", "callEventUid=" + cei.getCallEventUid()); // about 5 s later
        assertTrue(logged("push token-a", "silentAction=ahang"));
    }
}
