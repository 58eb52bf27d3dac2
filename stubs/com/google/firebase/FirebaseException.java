// Stand-in for Firebase core's FirebaseException (not the vendor's library).
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
