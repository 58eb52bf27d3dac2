/*
 * Screen where the user types a phone number and starts an outgoing audio or video call. The
 * buttons hand the number to DialController.dialProcess, which looks up the callee and creates a
 * call event on the server. The result comes back asynchronously through intentToCall. That method
 * tags the call type, stores the event in CallDataHolder and in the Intent extras, and launches
 * AgoraCallActivity for a result. A static instance set in onCreate gives other code a handle on
 * the live screen, and finishActivityProcess clears it.
 */
package tw.com.gallerix.atone.activity.dial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.CallDataHolder;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.helper.IntentRequestCode;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.item.CallEventItem;

public class DialActivity extends AppCompatActivity implements DialCallback {

    private static final String TAG = "DialActivity";

    /**
     * Set in onCreate and cleared only by finishActivityProcess; getInstance returns this
     * reference, or null once it is cleared.
     */
    private static DialActivity instance;
    public static DialActivity getInstance() {
        if( instance == null )
            return null;
        else
            return instance;
    }

    private DialController dialController;

    private ImageButton closeButton, dialButton;
    private EditText phoneNumberText;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // The controller casts this activity to DialCallback, so the activity must keep
        // implementing that interface.
        dialController = new DialController(this);

        setContentView(R.layout.activity_dial);

        initWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    private void initWidgets() {
        // The theme must supply an action bar, because the result is used without a null check.
        getSupportActionBar().hide();

        closeButton = findViewById(R.id.closeButton); dialButton = findViewById(R.id.dialButton);
        phoneNumberText = findViewById(R.id.phoneNumberText);

        // Focuses the field and forces the keyboard open so the user can type at once; each button
        // handler hides the keyboard again through imm.
        phoneNumberText.requestFocus();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onClickCloseButton(View view) {
        Logger.log(TAG, "onClickCloseButton");
        // The keyboard is hidden before finish so it does not stay up over the previous screen.
        imm.hideSoftInputFromWindow(phoneNumberText.getWindowToken(), 0);
        Log.v(TAG, "finish 5");
        finish();
    }

    public void onClickDialButton(View view) {
        Logger.log(TAG, "onClickDialButton:"+phoneNumberText.getText().toString());

        String phoneNumber = phoneNumberText.getText().toString();

        imm.hideSoftInputFromWindow(phoneNumberText.getWindowToken(), 0);

        boolean isVideoCall = false;

        // Nothing is returned here; a successful lookup and call-event creation ends later in
        // intentToCall, and failures only show a toast or log.
        dialController.dialProcess("+886", phoneNumber, isVideoCall);
    }

    public void onClickVideoButton(View view) {
        Logger.log(TAG, "onClickVideoButton");

        imm.hideSoftInputFromWindow(phoneNumberText.getWindowToken(), 0);

        boolean isVideoCall = true;

        dialController.dialProcess("+886", phoneNumberText.getText().toString(), isVideoCall);
    }

    @Override
    public void intentToCall(CallEventItem cei, boolean isVideoCall) {
        Logger.log(TAG, "intentToCall");

        Logger.log(TAG, "追6");

        // "vc" marks video and "a" audio, the same codes DialController sends when it creates the
        // event.
        if( isVideoCall )
            cei.setCallType("vc");
        else
            cei.setCallType("a");

        Intent intent = new Intent(this, AgoraCallActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("callEventItem", cei);
        bundle.putBoolean("isCallOut", true);
        intent.putExtras(bundle);

        // The event is stored both in the bundle and in the CallDataHolder singleton, so the call
        // screen can read it either way.
        CallDataHolder.getHolder().setCallEventItem(cei);
        CallDataHolder.getHolder().setIsCallOut(true);

        Logger.log(TAG, "追7:"+ CallDataHolder.getHolder().getCallEventItem().getCallEventUid());
        Logger.log(TAG, "追8:"+ intent.getExtras().size());

        startActivityForResult(intent, IntentRequestCode.callIntent);
    }

    /**
     * Returns true and closes the screen only when no CallActivity instance exists; otherwise it
     * returns false and leaves this screen open.
     */
    public boolean finishActivityProcess() {
        Logger.log(TAG, "finishActivityProcess");

        if( CallActivity.getInstance() == null ) {
            instance = null;
            Log.v(TAG, "finish 6");
            finish();
            return true;
        } else {
            return false;
        }
    }

}
