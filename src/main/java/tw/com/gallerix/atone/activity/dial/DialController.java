/*
 * Turns a typed number into an outgoing call in asynchronous steps. It normalizes the number and
 * rejects self-calls. It fetches the callee's user item by phone number, then creates a call event
 * between the current user and that callee. It then passes the event to the DialCallback. Each
 * server reply is JSON: responseStatus "nullData" means not found or not created, and otherwise
 * "item" holds the object as a JSON string. The current user always comes from the SharePool.
 */
package tw.com.gallerix.atone.activity.dial;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ExceptionHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.PhoneNumberHelper;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.UserItem;

public class DialController {

    /**
     * The same object serves as context for toasts, the SharePool and API calls, and as
     * dialCallback.
     */
    private Context context;

    private DialCallback dialCallback;

    public DialController(Context context) {
        this.context = context;

        // Throws ClassCastException at construction if the context does not implement
        // DialCallback.
        dialCallback = (DialCallback) context;
    }

    public SharePool getSharePool() {
        // Builds a new AppHelper on every call instead of caching the pool.
        return (new AppHelper()).getSharePool(context);
    }

    /*
        dialProcess
            1. getUserItemByUserPhoneNumber
                2. createCallEvent
                    3-1. fail of createCallEvent
                        - do nothing
                    3-2. success of createCallEvent
                        4. intentToCall
     */

    public void dialProcess(String countryCodeStr, String phoneNumber, boolean isVideoCall) {
        String organizedFullPhoneNumber = PhoneNumberHelper.getOrganizedFullPhoneNumber(context, countryCodeStr, phoneNumber);
        // A null result means the helper rejected the number, so no request is sent.
        if( organizedFullPhoneNumber == null ) {
            Logger.log( VolleyLog.TAG, "PhoneNumber incorrect." );

            Toast.makeText(context, R.string.incorrect_phone_number, Toast.LENGTH_SHORT).show();
        }
        else if( getSharePool() != null && getSharePool().getMyUserItem() != null && getSharePool().getMyUserItem().getUserPhoneNumber() != null && organizedFullPhoneNumber.equalsIgnoreCase(getSharePool().getMyUserItem().getUserPhoneNumber()) ) {
            Toast.makeText(context, R.string.cannot_call_yourself, Toast.LENGTH_SHORT).show();
        }
        else {
            Response.Listener<String> listener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Logger.log(VolleyLog.TAG, "dialProcess response:" + response);

                    Logger.log(VolleyLog.TAG, "追1");
                    JSONObject jo;
                    try {
                        jo = new JSONObject( response );

                        // A reply without responseStatus throws JSONException, which goes to the
                        // handler below, and the user sees nothing.
                        if( jo.getString("responseStatus").equals("nullData") ) {
                            failOfGetUserItemByUserPhoneNumber();
                        }
                        else {
                            UserItem ui = new UserItem( jo.getString("item") );

                            successOfGetUserItemByUserPhoneNumber(ui, isVideoCall);
                        }

                    } catch (JSONException e) {
                        // Both catch branches go to the same handler, so parse failures never
                        // reach the user as a toast.
                        ExceptionHelper.handleJSONException(e);
                    } catch (Exception e) {
                        ExceptionHelper.handleJSONException(e);
                    }
                }
            };

            Log.v(VolleyLog.TAG, "organizedFullPhoneNumber:" + organizedFullPhoneNumber);

            // The request is asynchronous; dialProcess returns before the listener runs, and the
            // listener captures isVideoCall for the next step.
            ApiHelper.getUserItemByUserPhoneNumber(organizedFullPhoneNumber, context, listener, null);
        }
    }

    public void failOfGetUserItemByUserPhoneNumber() {
        Logger.log(VolleyLog.TAG, "failOfGetUserItemByUserPhoneNumber");

        Toast.makeText(context, R.string.phone_number_has_not_registered, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called only after a successful lookup; the created event later carries the same isVideoCall
     * flag through to the callback.
     */
    public void successOfGetUserItemByUserPhoneNumber(UserItem calleeUserItem, boolean isVideoCall) {
        Logger.log(VolleyLog.TAG, "successOfGetUserItemByUserPhoneNumber");

        Logger.log(VolleyLog.TAG, "追2");

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.log(VolleyLog.TAG, "response:" + response);

                Logger.log(VolleyLog.TAG, "追3");

                JSONObject jo;
                try {
                    jo = new JSONObject( response );

                    if( jo.getString("responseStatus").equals("nullData") ) {
                        failOfCreateCallEvent();
                    }
                    else {
                        Logger.log(VolleyLog.TAG, "jo.getString(\"item\"):" + jo.getString("item"));
                        CallEventItem cei = new CallEventItem( jo.getString("item") );

                        Logger.log(VolleyLog.TAG, "! getCallerUserUid:"+cei.getCallerUserUid());

                        Logger.log(VolleyLog.TAG, "追4");

                        successOfCreateCallEvent(cei, isVideoCall);
                    }

                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException( e );
                } catch (Exception e) {
                    // Other failures, such as an exception inside the CallEventItem constructor,
                    // are recorded to Crashlytics instead of the JSON handler.
                    FirebaseCrashlytics.getInstance().recordException( e );
                }
            }
        };

        // For example, isVideoCall true gives "vc" and false gives "a".
        String callType; {
            if( isVideoCall )
                callType = "vc";
            else
                callType = "a";
        }

        // getSharePool().getMyUserItem() is dereferenced without checks, so a signed-in user must
        // exist by this point.
        ApiHelper.createCallEvent(CallEventType.normal, getSharePool().getMyUserItem().getUserUid(), calleeUserItem.getUserUid(), getSharePool().getMyUserItem().getUserPhoneNumber(), calleeUserItem.getUserPhoneNumber(), callType, context, listener);
    }

    /**
     * Only logs, so the user gets no message when the call event is not created.
     */
    public void failOfCreateCallEvent() {
        Logger.log(VolleyLog.TAG, "failOfCreateCallEvent");
    }

    public void successOfCreateCallEvent(CallEventItem cei, boolean isVideoCall) {
        Logger.log(VolleyLog.TAG, "successOfCreateCallEvent:"+cei);

        Logger.log(VolleyLog.TAG, "cei.getCalleeDisplayName:"+cei.getCalleeDisplayName());

        Logger.log(VolleyLog.TAG, "追5");

        // DialActivity sets the call type on the event again from the same flag before it launches
        // the call screen.
        dialCallback.intentToCall(cei, isVideoCall);
    }

}
