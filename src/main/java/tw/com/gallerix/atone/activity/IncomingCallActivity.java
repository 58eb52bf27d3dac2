/*
 * Displays the incoming-call layout when created and adds no other behaviour.
 */
package tw.com.gallerix.atone.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.gallerix.atone.R;

public class IncomingCallActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
    }


}//end class
