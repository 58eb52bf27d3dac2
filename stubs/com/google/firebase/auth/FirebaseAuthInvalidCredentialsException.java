// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (not the vendor's
// library): the type only; this sign-in stand-in never throws it.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
