// Stand-in for Firebase Auth (not the vendor's library). Sign-in is not rebuilt: there is no
// auth service here, so every sign-in ends as a completed, unsuccessful Task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Task.forException(new FirebaseException("Firebase sign-in is not available"));
    }
}
