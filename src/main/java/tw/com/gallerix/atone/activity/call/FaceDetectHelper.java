/*
 * Wraps a FaceDetectController for the call screen. It forwards detection start and stop, camera
 * frames and no-face counting to the controller, and decides which incoming partner messages reach
 * it. Partner face results and on/off control messages are filtered by publish timestamp, so an
 * older message never overrides a newer one. Sync requests and responses carry the latest stored
 * FaceDetectItem and the current turn-on flag. After destroy the controller reference is null, so
 * most methods here would throw; isShowingFace guards against that.
 */
package tw.com.gallerix.atone.activity.call;

import android.util.Log;

import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

import tw.com.gallerix.atone.item.CallEventItem;

public class FaceDetectHelper {

    private static String TAG = "FaceDetectHelper";

    private FaceDetectController faceDetectController;
    private CallActivity activity;

    /**
     * Publish timestamp of the last control message that was applied. It starts at 0 and destroy
     * resets it to 0, so any non-negative first timestamp passes the ordering check.
     */
    long latestFaceDetectControlTimestamp = 0;

    /**
     * Builds the controller from the same three inputs and keeps the activity for its callUIHelper
     * and call direction.
     */
    public FaceDetectHelper(final CallActivity activity, final CallEventItem callEventItem, final FaceDetectInterface faceDetectInterface) {
        Log.v(TAG, "init FaceDetectHelper");
        this.faceDetectController = new FaceDetectController(faceDetectInterface, callEventItem, activity);
        this.activity = activity;

    }

    public void destroy() {
        this.activity = null;
        this.faceDetectController.destroy();
        this.faceDetectController = null;
        this.latestFaceDetectControlTimestamp = 0;
    }

    /**
     * Starts the controller first, then asks the activity's callUIHelper to show the face UI,
     * passing whether this side placed the call.
     */
    public void startDetect() {

        faceDetectController.startDetect();
        activity.callUIHelper.setShowFaceUI(true, activity.isCallOut, "startDetect");

    }

    public void stopDetect() {
        faceDetectController.stopDetect();
    }

    public boolean isStartDetectFace() {
        return faceDetectController.isStartDetect;
    }

    public boolean isStartCountNoFaceSeconds() {
        return faceDetectController.isStartCountNoFaceSeconds;
    }

    public void startCountNoFaceSeconds() {
        faceDetectController.startCountNoFaceSeconds();
    }

    public void stopCountNoFaceSeconds() {
        faceDetectController.stopCountNoFaceSeconds();
    }

    /**
     * Both overloads pass the raw frame, its size and whether it comes from the local side to the
     * controller, which returns the InputImage built from it.
     */
    public InputImage setImage(ByteBuffer byteBuffer, int imageWidth, int imageHeight, boolean isLocal) {
        Log.v(TAG, "onEncodedVideoFrameReceived step 4");
        return faceDetectController.setImageProcess(byteBuffer, imageWidth, imageHeight, isLocal);
    }

    public InputImage setImage(byte[] imagebyte, int imageWidth, int imageHeight, boolean isLocal) {
        return faceDetectController.setImageProcess(imagebyte, imageWidth, imageHeight, isLocal);
    }

    // 取得最新一筆的一已方偵測資料，用以將有無人臉的結果顯示在對方用戶端
    public FaceDetectItem getLatestFaceDetectItem() {
        return faceDetectController.getLatestFaceDetectItem();
    }

    public void setLatestFaceDetectItem(FaceDetectItem faceDetectItem) {
        faceDetectController.setLatestDetectItem(faceDetectItem);
    }

    // 用以判斷，對方用戶端使否顯示人臉偵測的結果
    public boolean isShowingFace() {
        // Returns false both when no result is stored yet and after destroy has nulled the
        // controller.
        if (faceDetectController != null && faceDetectController.getLatestFaceDetectItem() != null) {
            return faceDetectController.getLatestFaceDetectItem().isHasFace();
        }
        return false;
    }

    /**
     * Stores the partner's result only if nothing is stored yet or the incoming result is not
     * older. For example, with a stored timestamp of 1000, an incoming 900 is dropped, while 1000
     * or 1200 is passed to setFdiProcess.
     */
    public void didReceiveFaceDetectInfoProcess(FaceDetectItem partnerFaceDetectItem) {
        Log.v(TAG, "didReceiveFaceDetectInfoProcess");

        if (getLatestFaceDetectItem() != null) {
            Log.v(TAG, "}{ 1");
            if (getLatestFaceDetectItem().getPublishTimestamp() <= partnerFaceDetectItem.getPublishTimestamp()) {
                Log.v(TAG, "}{ 2");
                faceDetectController.setFdiProcess(partnerFaceDetectItem);
            }
        } else {
            Log.v(TAG, "}{ 3");
            faceDetectController.setFdiProcess(partnerFaceDetectItem);
        }
    }

    public void didReceiveFaceDetectControlProcess(boolean isTurnOn, long publishTimestamp) {
        Log.v(TAG, "didReceiveFaceDetectControlProcess");
        Log.v(TAG, "----isTurnOn:" + isTurnOn);
        Log.v(TAG, "----publishTimestamp:" + publishTimestamp);

        // Without a stored result the message is ignored entirely, and
        // latestFaceDetectControlTimestamp is not advanced.
        if (getLatestFaceDetectItem() != null) {
            Log.v(TAG, "focus1-2:" + getLatestFaceDetectItem().getNoFaceSeconds());
            // On the side that did not place the call, a response with the current face state is
            // pushed for every message, even one the timestamp check below rejects.
            if (!activity.isCallOut) {
                faceDetectController.pushFaceDetectControlResponse(getLatestFaceDetectItem().isHasFace(), getLatestFaceDetectItem(), isTurnOn);
            }

            Log.v(TAG, "didReceiveFaceDetectControlProcess 1");
            // Equal timestamps are accepted: after applying 500, another 500 is applied again, but
            // 400 is ignored.
            if (latestFaceDetectControlTimestamp <= publishTimestamp) {
                Log.v(TAG, "didReceiveFaceDetectControlProcess 2");

                if (isTurnOn) {
                    Log.v(TAG, "didReceiveFaceDetectControlProcess 3");
                    faceDetectController.startCountNoFaceSeconds();
                } else {
                    Log.v(TAG, "didReceiveFaceDetectControlProcess 4");
                    faceDetectController.stopCountNoFaceSeconds();
                }
                latestFaceDetectControlTimestamp = publishTimestamp;
            }

        } else {

            Log.v(TAG, "didReceiveFaceDetectControlProcess 5");

        }
    }

    public boolean isTurnOnDetectFace() {
        return faceDetectController.isTurnOnDetectFace();
    }

    public void setTurnOnDetectFace(boolean isTurnOnDetectFace) {
        Log.v(TAG, "setTurnOnDetectFace:" + isTurnOnDetectFace);
        faceDetectController.setTurnOnDetectFace(isTurnOnDetectFace);
    }

    /**
     * Both sync messages carry the latest stored result, which may be null, together with
     * isTurnOnDetectFace.
     */
    public void sendFaceDetectSyncRequest(String currentUserUid, String targetUserUid) {
        faceDetectController.pushFaceDetectSyncRequest(getLatestFaceDetectItem(), isTurnOnDetectFace(), currentUserUid, targetUserUid);
    }

    public void sendFaceDetectSyncResponse(String currentUserUid, String targetUserUid) {
        faceDetectController.pushFaceDetectSyncResponse(getLatestFaceDetectItem(), isTurnOnDetectFace(), currentUserUid, targetUserUid);
    }

    public void setDetecting() {
        faceDetectController.isDetecting = true;
    }

    public boolean isDetecting() {
        return faceDetectController.isDetecting;
    }

    public FaceDetectController getFDController() {
        return faceDetectController;
    }

}
