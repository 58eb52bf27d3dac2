// Stand-in for Google Play services' OnSuccessListener (not the vendor's library).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
