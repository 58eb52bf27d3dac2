/*
 * Drives registration by phone number end to end under Robolectric against the host's test server.
 * openRegister taps register on the unregistered main screen and builds the RegisterActivity from
 * the intent that tap started. The helpers type into the phone or code field and click its submit
 * button, and requestCode reads the sent code back from the server log. Each check first polls
 * with HostTest's waits, then reads the request log, the latest toast, local data or the main
 * screen.
 */
package tw.com.gallerix.atone.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tw.com.gallerix.atone.HostTest;
import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.main.MainActivity;

/** Job 3: register by phone and code, from the main screen's register button. */
public class RegisterTest extends HostTest {

    /**
     * Kept so the success test can read the main screen after the register screen finishes.
     */
    private MainActivity main;

    /** The unregistered main screen, its register button tapped: the register screen it starts. */
    private RegisterActivity openRegister() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("unregistered screen", () -> main.findViewById(R.id.statusTextView).getVisibility() == View.INVISIBLE);
        main.findViewById(R.id.registerButton).performClick();
        // Robolectric records the intent without launching it, and the register screen is then
        // built from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private void submitPhone(RegisterActivity register, String typed) {
        ((EditText) register.findViewById(R.id.phonenumberEditText)).setText(typed);
        register.findViewById(R.id.submitPhoneButton).performClick();
    }

    /** Asks for a code and waits until the code field shows; returns the code the server sent. */
    private String requestCode(RegisterActivity register) {
        submitPhone(register, "0912345678");
        waitUntil("code field", () -> register.findViewById(R.id.veriEditText).getVisibility() == View.VISIBLE);
        String prefix = "SMS code for +886912345678: ";
        // The typed 0912345678 is expected in the log as +886912345678. A line "SMS code for
        // +886912345678: 123456" yields 123456; if no such line exists, get() throws and the test
        // fails.
        return server.log().stream().filter(l -> l.startsWith(prefix)).findFirst().get().substring(prefix.length());
    }

    private void submitCode(RegisterActivity register, String code) {
        ((EditText) register.findViewById(R.id.veriEditText)).setText(code);
        register.findViewById(R.id.submitVeriButton).performClick();
    }

    @Test
    public void aKnownNumberAndTheRightCodeRegisterTheUser() {
        // Gives the app a push token through its messaging service first.
        messaging().onNewToken("token-r");
        RegisterActivity register = openRegister();
        String code = requestCode(register);
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("GetUserItemByPhoneNumber ") && l.contains("calleePhoneNumber=+886912345678")));

        submitCode(register, code);
        waitUntil("register screen closed", register::isFinishing);
        // The screen closing is not enough: the test waits for the registration request, then
        // checks the phone-number request and the stored user ID and key.
        waitForRequest("SetUserItemRegisteredFromAppByUserUid");
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("DealUserItemByPhoneNumber ") && l.contains("userPhoneNumber=+886912345678")));
        assertEquals("u-performer-a", localData().getString("authUserUid"));
        assertEquals("k-performer-a", localData().getString("authUserKey"));

        TextView status = main.findViewById(R.id.statusTextView);
        // Once registered, the main screen shows the number in +886 form and the logout menu item
        // becomes visible.
        waitUntil("phone number on the main screen", () -> "+886912345678".contentEquals(status.getText()));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_logout).isVisible());
    }

    @Test
    public void anUnknownNumberIsToldToRegisterOnTheWebsite() {
        RegisterActivity register = openRegister();
        submitPhone(register, "0900111222");
        waitForRequest("GetUserItemByPhoneNumber");
        View submit = register.findViewById(R.id.submitPhoneButton);
        waitUntil("submit enabled again", submit::isEnabled);
        assertEquals("您尚未註冊，請先至網站註冊", ShadowToast.getTextOfLatestToast());
        // An unknown number stops after the lookup: no code is requested, and submit is enabled
        // again for another try.
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("RequestVeriCode ")));
    }

    @Test
    public void noNumberSkipsTheCodeByDefault() {
        RegisterActivity register = openRegister();
        submitPhone(register, "1188658");
        waitForRequest("GetUserItemByPhoneNumber");
        waitUntil("submit enabled again", register.findViewById(R.id.submitPhoneButton)::isEnabled);
        // 1188658 gets the same refusal and never reaches the DealUserItemByPhoneNumber request.
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("DealUserItemByPhoneNumber ")));
        assertEquals("您尚未註冊，請先至網站註冊", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongCodeIsRefusedAndCanBeTypedAgain() {
        RegisterActivity register = openRegister();
        String code = requestCode(register);
        // Any code unlike the real one will do: 000000, or 111111 when the server happened to send
        // 000000.
        submitCode(register, code.equals("000000") ? "111111" : "000000");
        waitForRequest("VerifyCode");
        View submit = register.findViewById(R.id.submitVeriButton);
        waitUntil("code submit enabled again", submit::isEnabled);
        assertEquals(register.getString(R.string.verify_failed), ShadowToast.getTextOfLatestToast());
        // A refused code leaves the field editable for retyping and registers nothing on the
        // server.
        assertTrue(register.findViewById(R.id.veriEditText).isEnabled());
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("DealUserItemByPhoneNumber ")));
    }
}
