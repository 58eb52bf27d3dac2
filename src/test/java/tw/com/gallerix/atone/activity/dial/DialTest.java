/*
 * Places calls through dial and checks what reaches the test server and the call engine: the
 * CreateCallEvent request, the agoraCall push to the callee's token-a, and the engine calls for
 * the channel named after the call event uid. For refused numbers the number is typed into the
 * dial screen and the button clicked. An empty request string shows that the servlet was never
 * called.
 */
package tw.com.gallerix.atone.activity.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;

/** Job 7: dial a voice or video call from the dial screen, and the numbers it refuses. */
public class DialTest extends OtherPartyTest {

    @Test
    public void callButtonPlacesAVoiceCall() throws Exception {
        // The local number 0912345678 becomes *+886912345678 on screen: the leading zero is
        // dropped and +886 put in front.
        AgoraCallActivity call = dial("0912345678", false);
        waitForRequest("SendAgoraCallPush");
        String channel = call.getCallEventItem().getCallEventUid();
        assertTrue(request("CreateCallEvent").contains("callType=a,"));
        assertTrue(request("CreateCallEvent").contains("calleeUserUid=u-performer-a"));
        assertEquals("*+886912345678", text(call, R.id.remoteUserNameTextView));
        assertEquals(call.getString(R.string.calling), text(call, R.id.callStatusTextView));
        // joinChannel is logged with the call event uid as channel and 1 as last argument. A voice
        // call never calls enableVideo.
        assertTrue(engineCalls().contains("joinChannel " + channel + " 1"));
        assertFalse(engineCalls().contains("enableVideo"));
        // The callee's token-a has exactly one push: an agoraCall push naming the same channel as
        // the engine joined.
        List<Map<String, String>> pushes = server.takePushes("token-a");
        assertEquals(1, pushes.size());
        assertEquals("agoraCall", pushes.get(0).get("snsType"));
        assertEquals(channel, pushes.get(0).get("callEventUid"));
    }

    @Test
    public void videoButtonPlacesAVideoCall() throws Exception {
        AgoraCallActivity call = dial("0912345678", true);
        waitForRequest("SendAgoraCallPush");
        // The video button sends callType vc instead of a, shows the video-calling status, and
        // adds enableVideo to the engine calls.
        assertTrue(request("CreateCallEvent").contains("callType=vc,"));
        assertEquals(call.getString(R.string.videoCalling), text(call, R.id.callStatusTextView));
        assertTrue(engineCalls().contains("enableVideo"));
        assertTrue(engineCalls().contains("joinChannel " + call.getCallEventItem().getCallEventUid() + " 1"));
    }

    @Test
    public void ownNumberIsRefused() throws Exception {
        // 0987654321 is the signed-in user's own number, so the toast appears at once and no
        // lookup request is made.
        DialActivity dial = openDialScreen();
        ((EditText) dial.findViewById(R.id.phoneNumberText)).setText("0987654321");
        dial.findViewById(R.id.dialButton).performClick();
        assertEquals(dial.getString(R.string.cannot_call_yourself), ShadowToast.getTextOfLatestToast());
        assertEquals("", request("GetUserItemByPhoneNumber"));
    }

    @Test
    public void unknownNumberIsNotRegistered() throws Exception {
        DialActivity dial = openDialScreen();
        ((EditText) dial.findViewById(R.id.phoneNumberText)).setText("0911000111");
        dial.findViewById(R.id.dialButton).performClick();
        // The toast comes only after the server answers the lookup, so the test waits for it
        // instead of checking at once.
        waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dial.getString(R.string.phone_number_has_not_registered), ShadowToast.getTextOfLatestToast());
        assertTrue(request("GetUserItemByPhoneNumber").contains("calleePhoneNumber=+886911000111"));
        // The number is looked up as +886911000111, matches no user, and so no call event is
        // created.
        assertEquals("", request("CreateCallEvent"));
    }

    @Test
    public void aLongNumberWithoutALeadingZeroKeepsItsOtherZeros() throws Exception {
        DialActivity dial = openDialScreen();
        ((EditText) dial.findViewById(R.id.phoneNumberText)).setText("9120345678");
        dial.findViewById(R.id.dialButton).performClick();
        waitForRequest("GetUserItemByPhoneNumber");
        assertTrue(request("GetUserItemByPhoneNumber").contains("calleePhoneNumber=+8869120345678"));
    }
}
