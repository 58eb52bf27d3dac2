/*
 * Sends form-encoded POST requests through Volley to ConfigHelper.serverUrl followed by a servlet
 * name. The two shorter doRequest overloads pass null for the parameters and the error listener
 * and delegate to the full one. The full overload builds a StringRequest, sets its retry policy
 * and hands it to RequestSingleton's queue. Parameters are assembled only when Volley asks for the
 * body, and they gain the app version, the dev mode and, when a user is stored, that user's uid
 * and key from the shared pool. Success responses go straight to the caller's listener.
 */
package tw.com.gallerix.atone.helper;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.type.AppHelper;

public class ConnectionHelper {
    private static final String TAG = "ConnectionHelper";

    public ConnectionHelper() {
    }

    /**
     * @param priority    Low~Immediate
     */
    public void doRequest(final String servletName, final Context context, Response.Listener<String> listener, Request.Priority priority) {
        doRequest(servletName, context, null, listener, priority);
    }

    public void doRequest(final String servletName, final Context context, final HashMap<String, String> param, Response.Listener<String> listener, Request.Priority priority) {
        // Delegates with no error listener, so network errors are only logged.
        doRequest(servletName, context, param, listener, null, priority);
    }

    /**
     * Exceptions thrown while building or queuing the request go to Crashlytics and are swallowed.
     * Network errors are logged and reach the caller only through failListener, when given.
     */
    public void doRequest(final String servletName, final Context context, final HashMap<String, String> param, Response.Listener<String> listener, final Response.ErrorListener failListener, Request.Priority priority) {
        try {
            // Wraps failListener so that each error is first logged with the servlet name and the
            // network response, whether or not the caller supplied a listener.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "error:" + error.toString() +
                            "\nservletName:" + servletName +
                            "\nnetworkResponse:" + error.networkResponse +
                            "\nmessage:" + error.getMessage());
                    if (failListener != null) {
                        failListener.onErrorResponse(error);
                    }
                }
            };
            // The servlet name is appended as it stands, with no separator added: servlet "login"
            // gives serverUrl + "login".
            String requestServletUrl = makeApiUrl(servletName);
            Logger.log(TAG, "url:" + requestServletUrl);
            StringRequest postRequest = new StringRequest(Request.Method.POST, requestServletUrl, listener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> sendParam;
                    if (param == null) {
                        sendParam = new HashMap<String, String>();
                    } else {
                        Logger.log(TAG, "step1");
                        sendParam = param;
                    }

                    // With no app info item, no extra keys are added, so the user uid and key are
                    // sent only when app info is stored as well.
                    if (getSharePool(context).getAppInfoItem() == null) {
                        Logger.log(TAG, "step2");
                    } else {
                        Logger.log(TAG, "step3");
                        sendParam.put("appVersion", getSharePool(context).getAppInfoItem().getAppVersion().toString());
                        sendParam.put("devMode", getSharePool(context).getAppInfoItem().getDevMode().toString());
                        if (getSharePool(context).getMyUserItem() != null) {
                            sendParam.put("authUserUid", getSharePool(context).getMyUserItem().getUserUid());
                            sendParam.put("authUserKey", getSharePool(context).getMyUserItem().getUserKey());
                        }
                    }
                    return sendParam;
                }

                @Override
                public Priority getPriority() {
                    return priority;
                }
            };

            Logger.log(TAG, "addToRequestQueue:" + servletName);
            // The first attempt times out after 4000 ms, and up to 5 retries follow. With the
            // default backoff multiplier each retry's timeout grows, so one call can make up to
            // six attempts before the error listener runs.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    4000,//快慢情況
                    5,//次數
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            );
            RequestSingleton.getInstance(context).addToRequestQueue(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private String makeApiUrl(String servletName) {
        return ConfigHelper.serverUrl + servletName;
    }


    /**
     * Each call builds a fresh AppHelper, and getParams calls this several times per request.
     */
    public SharePool getSharePool(Context context) {
        return new AppHelper().getSharePool(context);
    }
}
