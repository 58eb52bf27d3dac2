/*
 * Lets DialController hand a created call event back to its screen.
 */
package tw.com.gallerix.atone.activity.dial;

import tw.com.gallerix.atone.item.CallEventItem;

public interface DialCallback {

    void intentToCall(CallEventItem cei, boolean isVideoCall);

}
