/*
 * Drives phone registration in two stages and reports each outcome to the RegisterActivity through
 * RegisterCallback. initVerificationClient first asks the server whether the number belongs to a
 * registered user. Only if it does, it starts verification, either by having the server send a
 * code or through Firebase phone auth, chosen by doFirebase. veriProcess then checks the entered
 * code on the channel picked by its own doFirebase flag. All work is asynchronous, so results
 * arrive only through the callbacks.
 */
package tw.com.gallerix.atone.activity.register;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.PhoneNumberHelper;
import tw.com.gallerix.atone.helper.type.JsonHelper;

public class RegisterController {


    private static final String TAG = "RegisterController";

    /**
     * The activity doubles as the Android Context for the Toast, the submit button and the
     * Firebase request.
     */
    private RegisterActivity context;
    /**
     * Points to the same object as context, set once in the constructor.
     */
    RegisterCallback registerCallback;

    /**
     * The activity is stored under both fields, so RegisterActivity has to implement
     * RegisterCallback for this assignment to compile.
     */
    public RegisterController(RegisterActivity registerActivity) {

        this.context = registerActivity;
        registerCallback = registerActivity;


    }
    public void initVerificationClient1(String phoneNumber) {

    }
    /**
     * Chains two requests: the user lookup sent at the bottom of this method, then, from inside
     * its listener, the code request or the Firebase send. A network error on the lookup fires
     * onInitVeriFail.
     */
    public void initVerificationClient(String phoneNumber, boolean doFirebase) {

        Response.Listener<String> getUserItemListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Logger.log(TAG, "response:" + response);

                try {

                    // When checkResponseItem rejects the response, nothing further happens: no
                    // callback fires and the button is left as it is.
                    if (JsonHelper.checkResponseItem(response)) {

                        JSONObject responseObject = new JSONObject(response);


                        String responseStatus = responseObject.getString("responseStatus");

                        // "nullData" means no user matches the number, so the user sees a long
                        // toast asking them to register on the website first, and no verification
                        // starts.
                        if (responseStatus.equals("nullData")) {

                            Logger.log(TAG, "Fail");
                            Toast.makeText(context, "您尚未註冊，請先至網站註冊", Toast.LENGTH_LONG).show();
                            // Re-enabled so the user can submit a number again after the
                            // not-registered message.
                            context
                                    .submitPhoneButton.setEnabled(true);


                        } else {

                            Logger.log(TAG, "Success");

                            // The server-code channel, where the server is asked to send a code to
                            // the number.
                            if (!doFirebase) {
                                Response.Listener<String> requestVeriCodeListener = new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {

                                        Logger.log(TAG, "response:" + response);

                                        try {

                                            if (JsonHelper.checkResponseItem(response)) {

                                                JSONObject responseObject = new JSONObject(response);

                                                String responseStatus = responseObject.getString("responseStatus");
                                                String item = null;

                                                if (responseStatus.equals("nullData")) {

                                                    Logger.log(TAG, "Fail to startCallEvent");
                                                    registerCallback.onInitVeriFail();

                                                } else {

                                                    Logger.log(TAG, "Success to startCallEvent");
                                                    // The item is compared to "true" or "false" ignoring
                                                    // case, so "TRUE" counts as success. Any other
                                                    // value, for example "ok", fires neither callback.
                                                    item = responseObject.getString("item");

                                                    if (item == null) {

                                                        registerCallback.onInitVeriFail();

                                                    } else {
                                                        if (item.equalsIgnoreCase("false")) {
                                                            registerCallback.onInitVeriFail();
                                                        } else if (item.equalsIgnoreCase("true")) {
                                                            registerCallback.onInitVeriSuccess();
                                                        }
                                                    }

                                                }

                                            }


                                        } catch (JSONException e) {
                                            // Parse errors are only printed here, so the activity
                                            // gets no callback for them.
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }

                                };

                                // A network or HTTP error on the code request reports
                                // onInitVeriFail through this lambda.
                                ApiHelper.requestVeriCode(phoneNumber, MyApplication.getAppContext(), requestVeriCodeListener, error -> registerCallback.onInitVeriFail());
                            } else {
                                // Initialize phone auth callbacks
                                PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks =
                                        new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                                            // Only a completed verification reports success on the
                                            // Firebase channel. The credential is not passed on.
                                            @Override
                                            public void onVerificationCompleted(PhoneAuthCredential credential) {
                                                registerCallback.onInitVeriSuccess();
                                            }

                                            @Override
                                            public void onVerificationFailed(FirebaseException e) {
                                                registerCallback.onInitVeriFail();

                                            }

                                            @Override
                                            public void onCodeSent(String verificationId,
                                                                   PhoneAuthProvider.ForceResendingToken token) {
                                                // Only logs the verification id. No RegisterCallback
                                                // method fires when a code is sent.
                                                Log.d(TAG, "onCodeSent:" + verificationId);

                                            }
                                        };

                                // A new PhoneNumberHelper is built for each send, and the activity
                                // is passed as its context.
                                new PhoneNumberHelper().sendFirebaseAuth(phoneNumber, context, mCallbacks);

                            }


                        }

                    }


                } catch (JSONException e) {

                    // As in the inner listener, exceptions from the lookup response are printed
                    // without calling back.
                    e.printStackTrace();


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        };
        Log.v(TAG, "phoneNumber 2:" + phoneNumber);
        // The lookup request starts here. Everything above only defines its listener, so nothing
        // runs until the server answers.
        ApiHelper.getUserItemByUserPhoneNumber(phoneNumber, MyApplication.getAppContext(), getUserItemListener, error -> registerCallback.onInitVeriFail());


    }

    /**
     * Checks the entered code on the channel picked by doFirebase. Both branches fire
     * RegisterCallback, and onVerifySuccess gets the phone number back.
     */
    public void veriProcess(String veriCode, String phoneNumber, boolean doFirebase) {
        if (!doFirebase) {
            // Same response format as the code request: "nullData" or a non-"true"/"false" item
            // means no success.
            Response.Listener<String> verifyCodeListener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    Logger.log(TAG, "response:" + response);

                    try {

                        if (JsonHelper.checkResponseItem(response)) {

                            JSONObject responseObject = new JSONObject(response);

                            String responseStatus = responseObject.getString("responseStatus");
                            String item = null;

                            if (responseStatus.equals("nullData")) {

                                Logger.log(TAG, "Fail to veriProcess");
                                registerCallback.onVerifyFail();

                            } else {

                                Logger.log(TAG, "Success to veriProcess");
                                item = responseObject.getString("item");

                                if (item == null) {

                                    registerCallback.onVerifyFail();

                                } else {
                                    if (item.equalsIgnoreCase("false")) {

                                        registerCallback.onVerifyFail();

                                    } else if (item.equalsIgnoreCase("true")) {

                                        // Passes back the number the caller supplied, not a value
                                        // read from the response.
                                        registerCallback.onVerifySuccess(phoneNumber);


                                    }
                                }

                            }

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unlike initVerificationClient, a parse or other error here reports
                        // onVerifyFail, so the activity can leave its waiting state.
                        registerCallback.onVerifyFail();
                    } catch (Exception e) {
                        e.printStackTrace();
                        registerCallback.onVerifyFail();
                    }

                }

            };

            // A network or HTTP error on code checking also reports onVerifyFail.
            ApiHelper.verifyCode(phoneNumber, veriCode, MyApplication.getAppContext(), verifyCodeListener, error -> registerCallback.onVerifyFail());
        } else {
            new PhoneNumberHelper().veriFirebaseAuth(phoneNumber, veriCode, context, task -> {
                // Success is decided only by the task's isSuccessful, and the caller's phone
                // number is returned as in the server branch.
                if (task.isSuccessful()) {
                    registerCallback.onVerifySuccess(phoneNumber);
                } else {
                    registerCallback.onVerifyFail();
                }
            });
        }
    }
}
