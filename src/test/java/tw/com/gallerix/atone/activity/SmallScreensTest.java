/*
 * Robolectric checks three small activities without the test server. The connection and
 * incoming-call screens each put some view into the content frame. The connection screen consumes
 * the Back key and stays open. The redirect screen finishes itself during onCreate.
 */
package tw.com.gallerix.atone.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 21: the small screens open with their layouts. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Test
    public void connectionOpensAndSwallowsBack() {
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        // onKeyDown returning true means Back was consumed. isFinishing staying false confirms the
        // key did not close the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void incomingCallOpensAndRedirectFinishes() {
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        assertTrue(((android.view.ViewGroup) incoming.findViewById(android.R.id.content)).getChildCount() > 0);
        // Only create() is driven here, so isFinishing can be true only if the redirect calls
        // finish from onCreate.
        assertTrue(Robolectric.buildActivity(RedirectActivity.class).create().get().isFinishing());
    }
}
