/*
 * The app dials a video call as the caller, the performer's phone joins as the party, and once
 * talking the gift button's result intent is rebuilt as a GiftActivity. The gift screen shows the
 * caller's balance and enables only gifts that balance covers. Sending logs a SendG request,
 * closes the screen and raises the call's limit while the call goes on.
 */
package tw.com.gallerix.atone.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.item.CallEventItem;

/** Job 13: the caller sends a gift from the call screen. */
public class GiftTest extends OtherPartyTest {

    /**
     * The caller's uid is used both to give points and to match the SendG request's userUid.
     */
    private static final String CALLER = "u-caller-b";

    private AgoraCallActivity call;

    /** A video call the app places, answered by the performer's phone, with the caller's points. */
    private GiftActivity openGiftsWith(int points) throws Exception {
        server.givePoints(CALLER, points);
        startMainAs(CALLER, "k-caller-b", "token-b");
        otherPhone("u-performer-a", "token-a");
        CallEventItem cei = createCall("1", CALLER, "u-performer-a", "vc");
        call = openAsCaller(cei);
        new Party(cei, false).join();
        waitUntil("talking", () -> call.callStatus == 2);

        // The gift screen is started for a result, so its intent is taken from the call activity's
        // shadow and built by hand.
        call.onClickGiftButton(call.giftButton);
        Intent intent = shadowOf(call).getNextStartedActivityForResult().intent;
        GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
        TextView remain = gift.findViewById(R.id.remainLabel);
        // Waiting for the balance text means the screen has loaded the points before any button's
        // enabled state is checked.
        waitUntil("the points", () -> remain.getText().toString().equals("剩餘點數:" + points));
        return gift;
    }

    private boolean enabled(GiftActivity gift, int id) {
        return ((Button) gift.findViewById(id)).isEnabled();
    }

    @Test
    public void aGiftRaisesTheCallsLimitsAndClosesTheScreen() throws Exception {
        GiftActivity gift = openGiftsWith(250);
        assertTrue(enabled(gift, R.id.gift50Button) && enabled(gift, R.id.gift100Button) && enabled(gift, R.id.gift200Button));

        gift.findViewById(R.id.gift200Button).performClick();
        assertTrue(enabled(gift, R.id.sendButton));
        gift.findViewById(R.id.sendButton).performClick();

        waitForLine("SendG", "amount=200", "userUid=" + CALLER, "performerUserUid=u-performer-a");
        waitUntil("the screen to close", gift::isFinishing);
        // 250 points minus the 200 gift leaves 50; at 20 a minute that is 2.5 minutes, which is
        // 150 video seconds.
        assertEquals(150.0, call.getCallEventItem().getCallVideoMaxSeconds(), 0); // 50 points left, 20 a minute
        assertEquals(2, call.callStatus);
    }

    @Test
    public void giftsAboveThePointsStayDisabled() throws Exception {
        GiftActivity gift = openGiftsWith(60);
        assertTrue(enabled(gift, R.id.gift50Button));
        // With 60 points only the 50 gift is affordable. Clicking the 200 gift anyway leaves send
        // disabled, so a gift above the balance cannot be sent.
        assertFalse(enabled(gift, R.id.gift100Button) || enabled(gift, R.id.gift200Button));

        gift.findViewById(R.id.gift200Button).performClick();

        assertFalse(enabled(gift, R.id.sendButton));
    }
}
