/*
 * Shows the connection screen, which touching outside or pressing Back cannot dismiss. It reports
 * its visibility to MyApplication and publishes its live instance in a static field so other code
 * can close it through finishActivityProcess.
 */
package tw.com.gallerix.atone.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.helper.Logger;

public class ConnectionActivity extends AppCompatActivity {

    private final static String TAG = "ConnectionActivity";

    /**
     * Set in onCreate and cleared only in finishActivityProcess, so it is null until the screen
     * has been created.
     */
    private static ConnectionActivity instance = null;

    public static ConnectionActivity getInstance() {
        if (instance != null) {
            return instance;
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        instance = this;
        setFinishOnTouchOutside(false);

    }

    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    public void finishActivityProcess() {
        instance = null;
        Log.v(TAG, "finish 2");
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.log(TAG, "keyCode");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}//end class
