/*
 * Callbacks for UI status changes, popping a call event, and finished initialization.
 */
package tw.com.gallerix.atone.activity.main;

import tw.com.gallerix.atone.item.CallEventItem;

public interface MainCallback {
    void refreshUIStatusCallback();
    void setUIStatusCallback(String uiStatus);
    void popCallPhoneIntent(CallEventItem cei);

    void initFinishedCallback();
}
