// Stand-in for Firebase Auth's PhoneAuthProvider (not the vendor's library). Sign-in is not
// rebuilt: no code is ever sent, so verifyPhoneNumber answers the caller's callbacks at once,
// on the calling thread, with onVerificationFailed.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class PhoneAuthProvider {

    private PhoneAuthProvider() {}

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        if (options.callbacks != null) {
            options.callbacks.onVerificationFailed(new FirebaseException(
                    "Firebase phone verification is not available (" + options.phoneNumber + ")"));
        }
    }

    /**
     * Both arguments are ignored; Firebase's credential carries the verification ID and code.
     */
    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential();
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public OnVerificationStateChangedCallbacks() {}

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);
    }

    public static class ForceResendingToken {
    }
}
