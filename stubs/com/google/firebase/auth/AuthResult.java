// Stand-in for Firebase Auth's AuthResult (not the vendor's library): the type only, since
// this sign-in stand-in signs nobody in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
