/*
 * Phone-number sign-up screen. Submitting a number normally starts verification in
 * RegisterController, which reports back through RegisterCallback. onInitVeriSuccess swaps the
 * phone field for the code field, and onVerifyFail reopens code entry. Testing mode and numbers on
 * the no-verification list skip straight to onVerifySuccess. After verification, the server
 * returns the user item for the number. On success the user is stored in the SharePool and the
 * auth uid and key are saved locally; on failure they are cleared. Both paths finish with status
 * "ok", while the Up button finishes with "cancel".
 */
package tw.com.gallerix.atone.activity.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.ExceptionHelper;
import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.PhoneNumberHelper;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.item.UserItem;

public class RegisterActivity extends AppCompatActivity implements RegisterCallback {

    private static final String TAG = "RegisterActivity";

    /**
     * Set in onCreate; getInstance returns it, or null before any instance is created.
     */
    private static Activity instance;
    public static Activity getInstance() {
        if( instance == null )
            return null;
        else
            return instance;
    }

    public Button submitPhoneButton;
    private Button submitVeriButton;
    private EditText phoneEditText, veriEditText;

    private InputMethodManager imm;

    /**
     * Set on phone submit and reused by veriProcess; it holds whatever getOrganizedFullPhoneNumber
     * returned, which may be null for a number it rejects.
     */
    public String phoneNumberInE164;

    private RegisterController registerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_register);

        initWidgets();

        // The controller is created after initWidgets, so the widgets exist before any callback
        // touches them.
        registerController = new RegisterController(this);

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

    public void initWidgets() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.register);

        phoneEditText = findViewById(R.id.phonenumberEditText);
        submitPhoneButton = findViewById(R.id.submitPhoneButton);

        veriEditText = findViewById(R.id.veriEditText);
        submitVeriButton = findViewById(R.id.submitVeriButton);

        phoneEditText.requestFocus();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    public void refreshWidgets(){
    }

    public void onClickSubmitPhoneButton(View view) {
        Logger.log(TAG, "onClickSubmitPhoneButton");

        // Disabled to stop double submits; on this path only onInitVeriFail enables it again.
        submitPhoneButton.setEnabled(false);

        // The testing bypass ignores the typed text and verifies ConfigHelper.testPhoneNumber
        // directly.
        if( ConfigHelper.isTesting ){
            onVerifySuccess(ConfigHelper.testPhoneNumber);
        }
        else {
            String phoneNumber = phoneEditText.getText().toString();

            // The raw typed string must match a list entry exactly; a match gets "+886" prepended
            // verbatim, without going through PhoneNumberHelper.
            if (phoneNumber != null && Arrays.asList(ConfigHelper.noVerificationPhoneNumbers).contains(phoneNumber)) {
                onVerifySuccess("+886" + phoneNumber);
            } else {
                phoneNumberInE164 = PhoneNumberHelper.getOrganizedFullPhoneNumber(MyApplication.getAppContext(), "+886", phoneNumber);

                Log.v(TAG, "phoneNumber:" + phoneNumberInE164);

                //register then login procedure
                registerController.initVerificationClient(phoneNumberInE164, false);
            }
        }
    }

    public void onClickSubmitVeriButton(View view) {
        String veriCode = veriEditText.getText().toString();

        Logger.log(TAG, "onClickSubmitVeriButton:"+veriCode);

        // Stays disabled until onVerifyFail enables it again.
        submitVeriButton.setEnabled(false);

        registerController.veriProcess(veriCode, phoneNumberInE164, false);
    }

    @Override
    public void onInitVeriSuccess() {
        Logger.log(TAG, "onInitVeriSuccess!");
        phoneEditText.setEnabled(false);
        submitPhoneButton.setEnabled(false);

        // GONE removes the phone widgets from the layout, so the code widgets take their place.
        phoneEditText.setVisibility(View.GONE);
        submitPhoneButton.setVisibility(View.GONE);

        imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);

        veriEditText.setVisibility(View.VISIBLE);
        submitVeriButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInitVeriFail() {
        Logger.log(TAG, "onInitVeriFail");
        phoneEditText.setEnabled(true);
        submitPhoneButton.setEnabled(true);

        // INVISIBLE hides the code widgets but keeps their space; they were never shown on this
        // path anyway.
        veriEditText.setVisibility(View.INVISIBLE);
        submitVeriButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onVerifySuccess(String phoneNumber) {
        Logger.log(TAG, "onVerifySuccess: " + phoneNumber);
        Toast.makeText(this, R.string.verifySucceeded, Toast.LENGTH_LONG).show();

        // All inputs are locked because the login request starts next and ends by finishing the
        // screen.
        phoneEditText.setEnabled(false);
        submitPhoneButton.setEnabled(false);
        veriEditText.setEnabled(false);
        submitVeriButton.setEnabled(false);

        //login
        dealUserPhoneNumberProcess(phoneNumber);
    }

    //helper function of login
    private void dealUserPhoneNumberProcess(String userPhoneNumberE164) {
        dealUserItemByPhoneNumber(userPhoneNumberE164);
    }

    public void dealUserItemByPhoneNumber(String userPhoneNumber) {
        Logger.log(TAG, "dealUserItemByPhoneNumber:" + userPhoneNumber);

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.log(TAG, "response:" + response);

                JSONObject jo;
                try {
                    jo = new JSONObject(response);

                    if (jo.getString("responseStatus").equals("nullData")) {
                        Log.v(TAG, "dealUserItemByPhoneNumber fail");
                        // "nullData" means the server has no user for this number.
                        failOfDealUserItemByPhoneNumber();
                    } else {
                        Log.v(TAG, "dealUserItemByPhoneNumber success");
                        UserItem ui = new UserItem(jo.getString("item"));
                        successOfDealUserItemByPhoneNumber(ui);

                        // This runs after successOfDealUserItemByPhoneNumber has already called
                        // finish; finish only schedules closing, so this object still works as a
                        // context here.
                        getSharePool().setUserItemRegisteredFromAppByUserUidProcess(MyApplication.getAppContext(), ui, "1");
                    }

                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException( e );
                } catch (Exception e) {
                    ExceptionHelper.handleJSONException( e );
                }
            }
        };

        ApiHelper.dealUserItemByPhoneNumber(userPhoneNumber, this, listener);
    }

    private void successOfDealUserItemByPhoneNumber(UserItem ui) {
        Logger.log(TAG, "successOfDealUserItemByPhoneNumber");

        Logger.log(TAG, "ui.getUserUid:" + ui.getUserUid());
        Logger.log(TAG, "ui.getUserPhoneNumber:" + ui.getUserPhoneNumber());

        Logger.log(TAG, "set myUserItem 5:"+ui);
        // The user is kept in two places: the in-memory SharePool, and "authUserUid" and
        // "authUserKey" persisted through LocalDataHelper.
        getSharePool().setMyUserItem(ui);

        getSharePool().setDoesAccountRegistered(true);

        LocalDataHelper ldh = new LocalDataHelper(this);
        ldh.setValue("authUserUid", ui.getUserUid());
        ldh.setValue("authUserKey", ui.getUserKey());

        Log.v(TAG, "8 mainAct:" + this);
        getSharePool().fetchUserItemSuccess(ui, this);

        finishActivityProcess("ok", ui.getUserPhoneNumber());
    }

    private void failOfDealUserItemByPhoneNumber() {
        Logger.log(TAG, "failOfDealUserItemByPhoneNumber");

        Logger.log(TAG, "set myUserItem 4:null");
        getSharePool().setMyUserItem(null);

        getSharePool().setDoesAccountRegistered(false);

        // A number with no account still finishes as "ok" with an empty number, so the caller gets
        // RESULT_OK and must tell this case apart by the empty userPhoneNumber.
        finishActivityProcess("ok", "");
    }

    public void finishActivityProcess(String status, String userPhoneNumber) {
        Logger.log(TAG, "finishActivityProcess");

        // The launching Intent is reused as the result data, and the bundle is attached to it
        // below.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();

        // "result" is always set, and userPhoneNumber only when status equals "ok" ignoring case;
        // for example, "cancel" gives RESULT_CANCELED with no number.
        bundle.putString("result", status);

        if( status.equalsIgnoreCase("ok") ) {
            bundle.putString("userPhoneNumber", userPhoneNumber);
            setResult(Activity.RESULT_OK, intent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, intent);
        }

        intent.putExtras(bundle);
        // phoneEditText is used for the window token even after it has been hidden.
        imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
        Log.v(TAG, "finish 8");
        finish();
    }

    @Override
    public void onVerifyFail() {
        Logger.log(TAG, "onVerifyFail");

        Toast.makeText(this, R.string.verify_failed, Toast.LENGTH_LONG).show();

        // The phone inputs stay locked and only code entry reopens, so a retry reuses
        // phoneNumberInE164.
        phoneEditText.setEnabled(false);
        submitPhoneButton.setEnabled(false);
        veriEditText.setEnabled(true);
        submitVeriButton.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Passing null is harmless, because the number is only stored when the status is
                // "ok".
                finishActivityProcess("cancel", null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public SharePool getSharePool() {
        // Builds a new AppHelper on each call, with this activity as context.
        return (new AppHelper()).getSharePool( this );
    }

}
