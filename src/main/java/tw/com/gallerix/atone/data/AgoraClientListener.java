/*
 * Receives an incoming Agora call as a CallEventItem.
 */
package tw.com.gallerix.atone.data;

import tw.com.gallerix.atone.item.CallEventItem;

public interface AgoraClientListener {

    void onIncomingAgoraCall(CallEventItem callEventItem);

}
