// Stand-in for Google Play services' OnFailureListener (not the vendor's library).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
