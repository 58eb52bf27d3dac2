// Stand-in for Firebase Auth's PhoneAuthOptions (not the vendor's library): holds what the
// caller set, for PhoneAuthProvider.verifyPhoneNumber.
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public class PhoneAuthOptions {

    String phoneNumber;
    long timeoutMillis;
    Activity activity;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthOptions() {}

    /**
     * The auth argument is ignored.
     */
    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder();
    }

    public static class Builder {

        private final PhoneAuthOptions options = new PhoneAuthOptions();

        private Builder() {}

        public Builder setPhoneNumber(String phoneNumber) {
            options.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setTimeout(Long timeout, TimeUnit unit) {
            options.timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder setActivity(Activity activity) {
            options.activity = activity;
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            options.callbacks = callbacks;
            return this;
        }

        /**
         * Returns the options unchecked; Firebase's build() rejects missing callbacks or a timeout
         * outside 0 to 120 seconds.
         */
        public PhoneAuthOptions build() {
            return options;
        }
    }
}
