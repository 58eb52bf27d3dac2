// Stand-in for Firebase Auth's PhoneAuthCredential (not the vendor's library): holds the
// verification id and the code it was made from.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
