/*
 * Turns phone numbers into international form and drives Firebase phone-number sign-in.
 * sendFirebaseAuth starts SMS verification with a 30-second timeout and stores the FirebaseAuth
 * instance in a static field. veriFirebaseAuth then builds a credential from the verification id
 * and the code and signs in through that stored instance, so sendFirebaseAuth has to run first in
 * the process. The sign-in result is logged and then given unchanged to the caller's listener.
 */
package tw.com.gallerix.atone.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class PhoneNumberHelper {

    private static final String TAG = "DialActivity";
    /**
     * Static; set only by sendFirebaseAuth and read by signInWithPhoneAuthCredential.
     */
    private static FirebaseAuth mAuth;

    public PhoneNumberHelper(){}

    /**
     * Longer than 9 characters: a leading "0" is removed and countryCode is prepended, so "+886"
     * with "0912345678" gives "+886912345678". Exactly 9 characters: countryCode + phoneNumber.
     * Otherwise "+886" is prepended and countryCode is ignored, and a null phoneNumber gives
     * "+886null".
     */
    public static String getOrganizedFullPhoneNumber(Context context,String countryCode,String phoneNumber) {
        String newPhoneNumber = "";
        if (phoneNumber != null && phoneNumber.length() > 9) {
            // Removes at most one leading zero: "00912345678" becomes "0912345678".
            newPhoneNumber = phoneNumber.replaceFirst("^0", "");
            Log.v(TAG, "newPhoneNumber:" + newPhoneNumber);
            newPhoneNumber = countryCode + newPhoneNumber;
        } else {
            // A 9-character number is treated as already lacking its leading zero, so "912345678"
            // with "+886" gives "+886912345678", the same result as the 10-character form.
            if (phoneNumber != null && phoneNumber.length() == 9) {
                newPhoneNumber = countryCode + phoneNumber;
            } else {
                newPhoneNumber = "+886" + phoneNumber;
            }
        }

        return newPhoneNumber;
    }

    /**
     * Firebase expects the number in E.164 form, such as the result of
     * getOrganizedFullPhoneNumber. It reports through mCallback, for example the verification id
     * in onCodeSent, which veriFirebaseAuth needs later.
     */
    public void sendFirebaseAuth(String phoneNumber,Activity activity, PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallback){
        Log.v(TAG, "sendFirebaseAuth:" +phoneNumber);
        mAuth = FirebaseAuth.getInstance();
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(30L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(activity)                 // Activity (for callback binding)
                        .setCallbacks(mCallback)          // OnVerificationStateChangedCallbacks
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    public void veriFirebaseAuth(String mVerificationId,String code, Activity activity, OnCompleteListener<AuthResult> resultListener){
        // mVerificationId is the id Firebase passed to onCodeSent after sendFirebaseAuth, and code
        // is the SMS code the user entered.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
        signInWithPhoneAuthCredential(credential,activity,resultListener);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential,Activity activity, OnCompleteListener<AuthResult> resultListener) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity , new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Success and failure are logged, then handed to the caller's listener.
                        if (task.isSuccessful()) {
                            // Sign in success
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = task.getResult().getUser();
                        } else {
                            // Sign in failed
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                            }
                        }
                        // Runs for both outcomes, so the caller checks task.isSuccessful and
                        // task.getException, for example a FirebaseAuthInvalidCredentialsException
                        // when the code is wrong.
                        resultListener.onComplete(task);
                    }
                });
    }
}
