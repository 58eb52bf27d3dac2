/*
 * Holds push data as a payload string, a push string and an arrival timestamp. checkRelayClient
 * uses the timestamp to decide whether a push is still fresh enough to inspect. When it is, the
 * method walks from the share pool to the open status to the payload's call event and logs whether
 * the provider is Agora or OpenTok. It only logs and changes no state.
 */
package tw.com.gallerix.atone.data;

import android.content.Context;
import android.util.Log;

import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.item.CallEventItem;

public class PushObject {

    private static final String TAG = "PushObject";

    private String sinchPayload;
    private String pushString;
    /**
     * A boxed Long where null means no push time is recorded, and checkRelayClient then does
     * nothing.
     */
    private Long timestamp;

    /**
     * Builds a new AppHelper on each call, so the chain in checkRelayClient fetches the pool
     * repeatedly.
     */
    public SharePool getSharePool(Context context) {
        return new AppHelper().getSharePool(context);
    }

    public void checkRelayClient(Context context) {


        Logger.log(TAG, "checkRelayClient");

        if (timestamp != null) {

            long nowTime = System.currentTimeMillis();


            // Age of the push in the same millisecond units as currentTimeMillis. A timestamp in
            // the future gives a negative difference, which also passes the check below.
            long difference = nowTime - timestamp;

            Log.v(TAG, "確認點1");

            // Only fresh pushes go on. For example, with a timeout of 30000 a push from 10000 ms
            // ago passes, and one from 40000 ms ago stops here.
            if (difference < ConfigHelper.getPayloadTimeout(context)) {

                Log.v(TAG, "確認點2");

                if (getSharePool(context) != null) {

                    if (getSharePool(context).getOpenStatusObject() != null) {

                        if (getSharePool(context).getOpenStatusObject().getPayloadObject() != null) {
                            // Without a call event item, nothing beyond the earlier checkpoint
                            // logs happens.
                            CallEventItem callEventItem = getSharePool(context).getOpenStatusObject().getPayloadObject().getCallEventItem();
                            if (callEventItem != null) {


                                Log.v(TAG, "確認點3:" + getSharePool(context).getOpenStatusObject().getPayloadObject().isAgora());

                                if (getSharePool(context).getOpenStatusObject().getPayloadObject().isAgora()) {

                                    Log.v(TAG, "確認點4 AgoraClient isAgora:" + callEventItem.isAgora());

                                } else {
                                    Log.v(TAG, "確認點5 openTokClient");
                                }


                                Log.v(TAG, "確認點3，可能出問題");
                            }
                        }
                    }
                }

            }

        }

    }

    /**
     * Only logs; sinchPayload, pushString and timestamp keep their values.
     */
    public void reset() {

        Logger.log(TAG, "reset()");

    }

    public String getPushString() {
        return pushString;
    }

    public void setPushString(String pushString) {
        this.pushString = pushString;
    }

    public String getSinchPayload() {
        return sinchPayload;
    }

    public void setSinchPayload(String sinchPayload) {
        this.sinchPayload = sinchPayload;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
