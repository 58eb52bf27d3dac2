// Stand-in for Firebase Auth's PhoneAuthCredential (not the vendor's library). Sign-in is not
// rebuilt here (see FirebaseAuth), so the credential carries nothing.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    PhoneAuthCredential() {
    }
}
