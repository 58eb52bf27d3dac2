// Stand-in for Firebase Auth's FirebaseUser (not the vendor's library): the type only, since
// this sign-in stand-in signs nobody in.
package com.google.firebase.auth;

public class FirebaseUser {
}
