/*
 * Lazily created, process-wide holder for the current call's event item and whether the call is
 * outgoing. Any code can read them through getHolder until destroy clears them.
 */
package tw.com.gallerix.atone.activity.call;

import android.util.Log;

import tw.com.gallerix.atone.item.CallEventItem;

public class CallDataHolder {
    private static CallDataHolder holder;
    private CallEventItem callEventItem;
    private boolean isCallOut;

    public static CallDataHolder getHolder(){
        if(holder==null){
            holder=new CallDataHolder();
        }
        return  holder;
    }
    /**
     * Dereferences holder, so it expects getHolder to have run since the last destroy. The next
     * getHolder then starts from a fresh instance with no item and isCallOut false.
     */
    public static void destroy(){
        Log.v("TAG","destroy here");
        holder.callEventItem=null;
        holder=null;
    }

    public CallEventItem getCallEventItem() {
        return callEventItem;
    }
    public void setCallEventItem(CallEventItem callEventItem) {
        this.callEventItem = callEventItem;
    }

    public boolean getIsCallOut(){
        return this.isCallOut;
    }
    public void setIsCallOut(boolean isCallOut){
        this.isCallOut=isCallOut;
    }

}
