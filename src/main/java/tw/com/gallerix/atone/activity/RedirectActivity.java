/*
 * Closes itself right after creation and logs as it does, so opening it shows no screen of its
 * own.
 */
package tw.com.gallerix.atone.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class RedirectActivity extends AppCompatActivity {

    private final static String TAG = "RedirectActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate @ RedirectActivity");
        Log.v(TAG, "finish 1");
        finish();
    }
}
