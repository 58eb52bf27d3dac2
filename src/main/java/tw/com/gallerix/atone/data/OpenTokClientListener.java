/*
 * Receives an incoming OpenTok call as a CallEventItem.
 */
package tw.com.gallerix.atone.data;

import tw.com.gallerix.atone.item.CallEventItem;

public interface OpenTokClientListener {

    void onIncomingOpenTokCall(CallEventItem callEventItem);

}
