/*
 * Gift screen shown during a call, where the user picks 50, 100 or 200 points and sends them to
 * the callee through ApiHelper.sendG. Only the side that placed the call loads its remaining
 * points into sum. On the other side every button is disabled and the send button and balance are
 * hidden. Button availability follows sum and the chosen amount and is recomputed by
 * setEnableProcess after each load, choice and reply. A successful send passes the new call limits
 * to CallActivity and closes the screen, as does a tap on the background.
 */
package tw.com.gallerix.atone.activity.call;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ExceptionHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.item.CallEventItem;

public class GiftActivity extends AppCompatActivity {

    private static String TAG = "GiftActivity";

    /**
     * Set in onResume and cleared in onPause and close, so getInstance returns null whenever this
     * screen is paused or closing.
     */
    private static GiftActivity instance;

    private CallEventItem callEventItem;
    private String userUid;
    /**
     * Chosen gift; 0 means nothing is chosen, which keeps the send button disabled.
     */
    private int amount;
    private boolean isCallOut;
    /**
     * Remaining points: null until getTIProcess loads them, and it stays null on the callee side.
     */
    private Double sum;

    private View background;

    private Button gift50Button;
    private Button gift100Button;
    private Button gift200Button;
    private Button sendButton;
    private TextView remainLabel;

    /**
     * Time of the last accepted send click in milliseconds; starting at 0 lets the first click
     * through.
     */
    private double latestClickSendTimestamp = 0;

    public static GiftActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);

        initProcess();


    }

    @Override
    protected void onResume() {
        super.onResume();
        setInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setInstance() {
        instance = this;
    }

    private void removeInstance() {
        instance = null;
    }

    private void removeWidgets() {
        sendButton = null;
        remainLabel = null;
        callEventItem = null;
        gift50Button = null;
        gift100Button = null;
        gift200Button = null;


        removeInstance();
    }

    /**
     * Order matters: the bundle supplies isCallOut, the widgets must exist before setEnableProcess
     * touches them, and the points request is issued last.
     */
    private void initProcess() {
        getBundle();
        initWidgets();
        // The caller side evaluates buttons against sum, which is still null here, so all of them
        // start disabled; the callee side passes true, which disables everything.
        if (isCallOut) {
            setEnableProcess(false);
        } else {
            setEnableProcess(true);
        }
        setSelectedProcess();
        getTIProcess();
    }



    /**
     * Expects extras holding callEventItem, userUid and isCallOut; without extras, bundle is null
     * and the first read throws.
     */
    private void getBundle() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        callEventItem = (CallEventItem) bundle.getSerializable("callEventItem");
        userUid = bundle.getString("userUid");
        isCallOut = bundle.getBoolean("isCallOut");

    }

    private void initWidgets() {
        background = findViewById(R.id.giftBackground);
        gift50Button = findViewById(R.id.gift50Button);
        gift100Button = findViewById(R.id.gift100Button);
        gift200Button = findViewById(R.id.gift200Button);
        sendButton = findViewById(R.id.sendButton);
        remainLabel = findViewById(R.id.remainLabel);

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "Override");
                onClickBackground(v);
            }
        });


    }

    private void setEnable(Button button, boolean isEnabled) {
        button.setEnabled(isEnabled);
        if (isEnabled) {
            // 開放按鈕
            button.setTextColor(getResources().getColor(R.color.colorAtoneOrange));
        } else {
            // 鎖起按鈕
            button.setTextColor(getResources().getColor(R.color.colorGray));
        }

    }

    private void setSelected(Button button, boolean isSelected) {
        if (isSelected) {
            button.setBackground(getResources().getDrawable(R.drawable.gift_point_button_selected));
        } else {
            button.setBackground(getResources().getDrawable(R.drawable.gift_point_button_unselected));
        }
    }

    /**
     * The argument is named isDisable: true greys out all four buttons, while false enables the
     * gift buttons by sum and the send button by amount.
     */
    private void setEnableProcess(boolean isDisable) {
        if (isDisable) {
            setEnable(sendButton, false);
            setEnable(gift50Button, false);
            setEnable(gift100Button, false);
            setEnable(gift200Button, false);
        } else {
            if (sum == null || sum == 0) {
                setEnable(gift50Button, false);
                setEnable(gift100Button, false);
                setEnable(gift200Button, false);

            } else if (sum > 205) {
                setEnable(gift50Button, true);
                setEnable(gift100Button, true);
                setEnable(gift200Button, true);

            } else if (sum > 105) {
                setEnable(gift50Button, true);
                setEnable(gift100Button, true);
                setEnable(gift200Button, false);

            } else if (sum > 55) {
                setEnable(gift50Button, true);
                setEnable(gift100Button, false);
                setEnable(gift200Button, false);

            }

            // Send becomes available only once an amount is chosen.
            if (amount == 0) {
                setEnable(sendButton, false);
            } else {
                setEnable(sendButton, true);
            }


        }
    }

    /**
     * Highlights the button matching amount; when amount is 0, no background is changed.
     */
    private void setSelectedProcess() {
        if (amount == 50) {
            setSelected(gift50Button, true);
            setSelected(gift100Button, false);
            setSelected(gift200Button, false);

        } else if (amount == 100) {
            setSelected(gift50Button, false);
            setSelected(gift100Button, true);
            setSelected(gift200Button, false);

        } else if (amount == 200) {
            setSelected(gift50Button, false);
            setSelected(gift100Button, false);
            setSelected(gift200Button, true);

        }

    }

    private void sendGProcess() {
        Logger.log(TAG, "sendGProcess");
        // Does nothing until an amount is chosen.
        if (amount != 0) {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log(TAG, "response:" + response);
                    try {
                        JSONObject object = new JSONObject(response);

                        // nullData, unknown statuses and parse failures all re-enable the buttons
                        // by sum and amount so the user can try again.
                        if (object.getString("responseStatus").equals("nullData")) {
                            Logger.log(TAG, "Fail to sendGProcess");
                            setEnableProcess(false);

                        } else if (object.getString("responseStatus").equals("ok")) {
                            String value = object.getJSONObject("item").getString("sendGiftResult");
                            Logger.log(TAG, "sendGiftResult:" + value);
                            boolean result = object.getJSONObject("item").getBoolean("result");
                            int callMaxSeconds = object.getJSONObject("item").getInt("callMaxSeconds");
                            int callVideoMaxSeconds = object.getJSONObject("item").getInt("callVideoMaxSeconds");
                            int callPhoneMaxSeconds = object.getJSONObject("item").getInt("callPhoneMaxSeconds");
                            // Hands the result and the three new maximum call durations to the
                            // running CallActivity. If that activity is gone, the resulting
                            // exception is caught below and the buttons are re-enabled.
                            CallActivity.getInstance().successOfCheckRemoteStatus(result, callMaxSeconds, callVideoMaxSeconds, callPhoneMaxSeconds);

                            // Closes only after CallActivity has received the new limits.
                            close();


                        } else {
                            Logger.log(TAG, "Success to startCallEvent");
                            setEnableProcess(false);

                        }
                    } catch (JSONException e) {
                        ExceptionHelper.handleJSONException(e);
                        setEnableProcess(false);
                    } catch (Exception e) {
                        ExceptionHelper.handleJSONException(e);
                        setEnableProcess(false);
                    }

                }
            };

            // Disables every button and marks send as selected while the request is in flight;
            // together with the click interval, this blocks duplicate sends.
            setEnableProcess(true);
            setSelected(sendButton, true);

            // A network error also re-enables the buttons through setEnableProcess(false).
            ApiHelper.sendG(userUid, callEventItem.getCalleeUserUid(), amount, callEventItem.getCallEventUid(), genGiftUid(), this, listener, error -> setEnableProcess(false));

        }
    }

    /**
     * The gift id is the user uid followed by the current epoch milliseconds, so ids from one user
     * differ whenever sends are at least a millisecond apart.
     */
    private String genGiftUid() {
        return userUid + System.currentTimeMillis();
    }

    /**
     * Only the caller requests its latest points record; the callee hides the balance and send
     * button instead, leaving sum null.
     */
    private void getTIProcess() {
        Logger.log(TAG, "getTIProcess");
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG, "response:" + response);
                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getString("responseStatus").equals("nullData")) {
                        Logger.log(TAG, "Fail to getTIProcess");

                    } else if (object.getString("responseStatus").equals("ok")) {
                        String value = object.getJSONObject("item").getString("sumPointsWhileTalking");
                        Logger.log(TAG, "sumString:" + value);
                        // Double.valueOf throws on a non-numeric value, which the generic catch
                        // handles, leaving sum unchanged.
                        sum = Double.valueOf(value);
                        Logger.log(TAG, "sum:" + sum);

                        remainLabel.setText("剩餘點數:" + value);

                        // Re-evaluates the gift buttons now that sum is known.
                        setEnableProcess(false);

                    } else {
                        Logger.log(TAG, "Success to startCallEvent");

                    }
                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException(e);
                } catch (Exception e) {
                    ExceptionHelper.handleJSONException(e);
                }

            }
        };

        if (isCallOut) {
            ApiHelper.getLatestTItemByUserUid(userUid, this, listener);
        } else {
            remainLabel.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
        }
    }


    public void onClickGift50Button(View view) {
        Logger.log(TAG, "onClickGift50Button");
        // Checks the points again before accepting the choice, then refreshes enabling and
        // highlight. These handlers rely on sum being loaded, since gift buttons stay disabled
        // while it is null.
        if (sum >= 55) {
            amount = 50;
            setEnableProcess(false);
            setSelectedProcess();
        }

    }

    public void onClickGift100Button(View view) {
        Logger.log(TAG, "onClickGift100Button");
        if (sum >= 105) {
            amount = 100;
            setEnableProcess(false);
            setSelectedProcess();
        }

    }

    public void onClickGift200Button(View view) {
        Logger.log(TAG, "onClickGift200Button");
        if (sum >= 205) {
            amount = 200;
            setEnableProcess(false);
            setSelectedProcess();
        }

    }

    public void onClickSendButton(View view) {
        // Ignores clicks within 3000 ms of the last accepted one; e.g. a click 2500 ms later is
        // dropped, while one 3100 ms later sends.
        if (System.currentTimeMillis() - latestClickSendTimestamp > 3000) {
            latestClickSendTimestamp = System.currentTimeMillis();
            Logger.log(TAG, "onClickSendButton");
            Logger.log(TAG, "amount:" + amount);
            sendGProcess();
        }

    }

    public void onClickBackground(View view) {
        Logger.log(TAG, "onClickBackground");
        close();
    }

    /**
     * Clears the static instance before finish, so getInstance stops returning this screen at once
     * rather than only when onPause runs.
     */
    public void close() {
        removeInstance();

        Log.v(TAG, "finish 3");
        finish();
    }

}
