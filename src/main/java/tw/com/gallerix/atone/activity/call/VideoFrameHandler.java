/*
 * Wraps one FaceDetectHelper for a call and forwards face-detection control, sync, result and
 * frame traffic to it. The helper is created and its detect switch turned on in the constructor.
 * Every public method checks the helper for null, so after destroy() each call does nothing,
 * returns false or returns null. Frames reach the helper only while it is not already detecting,
 * so frames that arrive during a detection are dropped. The switch, sync request and sync response
 * all need the activity's call status to be talking.
 */
package tw.com.gallerix.atone.activity.call;

import android.util.Log;

import java.nio.ByteBuffer;

import tw.com.gallerix.atone.item.CallEventItem;

public class VideoFrameHandler {
    /**
     * Owned by this handler and set to null by destroy(); every forwarding method depends on that
     * null check to become a no-op after teardown.
     */
    private FaceDetectHelper fdHelper;
    static String TAG = VideoFrameHandler.class.getSimpleName();

    private CallActivity activity;
    private CallEventItem cei;
    private FaceDetectInterface faceDetectInterface;

    private long latestLocalProcessTimestamp;

    private int frameCheckGapMilliTime = 500;

    /**
     * The helper receives the same activity, call event and interface, so both objects act on one
     * call event.
     */
    public VideoFrameHandler(CallActivity activity, CallEventItem cei, FaceDetectInterface faceDetectInterface) {
        this.activity = activity;
        this.cei = cei;
        this.faceDetectInterface = faceDetectInterface;
        this.fdHelper = new FaceDetectHelper(activity, cei, faceDetectInterface);
        initFaceDetectProcess();
    }

    public FaceDetectController getFaceDetectController () {
        return this.fdHelper.getFDController();
    }

    /**
     * The helper is destroyed before its reference is cleared, so its own resources are released
     * first; activity and cei are also cleared, so later UI and no-face updates are skipped.
     */
    public void destroy() {
        this.activity = null;
        this.cei = null;
        this.latestLocalProcessTimestamp = 0;
        if (fdHelper != null) {
            fdHelper.destroy();
            fdHelper = null;
        }
        this.faceDetectInterface = null;
    }

    /**
     * Sets the helper's switch directly, without the talking check in setTurnOnDetectFace, so
     * detection is enabled at construction even before the call is talking.
     */
    public void initFaceDetectProcess () {
        if (this.fdHelper != null) {
            this.fdHelper.setTurnOnDetectFace(true);
        }
    }

    public void startDetectFace () {
        if (this.fdHelper != null) {
            this.fdHelper.startDetect();
        }
    }

    public void stopDetectFace () {
        if (this.fdHelper != null) {
            this.fdHelper.stopDetect();
        }
    }

    /**
     * Returns false once destroy() has cleared the helper.
     */
    public boolean isStartDetectFace () {
        if (this.fdHelper != null) {
            return this.fdHelper.isStartDetectFace();
        } else {
            return false;
        }
    }

    public boolean isStartCountNoFaceSeconds () {
        if (fdHelper != null) {
            return fdHelper.isStartCountNoFaceSeconds();
        }
        return false;
    }

    public void startCountNoFaceSeconds () {
        if (fdHelper != null) {
            fdHelper.startCountNoFaceSeconds();
        }
    }

    public void stopCountNoFaceSeconds () {
        if (fdHelper != null) {
            fdHelper.stopCountNoFaceSeconds();
        }
    }

    /**
     * The log runs before the null check, so it also shows a cleared helper; the result is null
     * after destroy().
     */
    public FaceDetectItem getLatestFaceDetectItem () {
        Log.v(TAG, "fdHelper:" + fdHelper);
        if (fdHelper != null) {
            return fdHelper.getLatestFaceDetectItem();
        } else {
            return null;
        }
    }

    /**
     * The helper always gets the item, but the call event keeps only the largest nonzero no-face
     * count: with cei at 12, an item of 8 leaves 12, an item of 15 sets 15, and an item of 0 or
     * null leaves it unchanged.
     */
    public void setLatestFaceDetectItem (FaceDetectItem faceDetectItem) {
        if (fdHelper != null) {
            this.fdHelper.setLatestFaceDetectItem(faceDetectItem);
            if (cei != null) {
                if (faceDetectItem != null) {
                    if (faceDetectItem.getNoFaceSeconds() != 0) {
                        if (cei.getNoFaceSeconds() <=  faceDetectItem.getNoFaceSeconds()) {
                            cei.setNoFaceSeconds(faceDetectItem.getNoFaceSeconds());
                        }
                    }
                }
            }
        }
    }

    public void didReceiveFaceDetectInfoProcess (FaceDetectItem faceDetectItem) {
        Log.v(TAG, "didReceiveFaceDetectInfoProcess");
        if (this.fdHelper != null) {
            this.fdHelper.didReceiveFaceDetectInfoProcess(faceDetectItem);
        }
    }

    /**
     * The helper gets the control first, then the detect switch is set. The switch only takes
     * effect while the call is talking. The UI is updated only when the helper exists.
     */
    public void didReceiveFaceDetectControlProcess (boolean isStartDetect, long timestamp) {
        // The activity is dereferenced directly here, so this must run before destroy() clears it.
        if (this.fdHelper != null) {
            this.fdHelper.didReceiveFaceDetectControlProcess(isStartDetect, timestamp);
            // Goes through the talking check, so outside talking the helper still gets the control
            // but its switch stays as it was.
            this.setTurnOnDetectFace(isStartDetect);

            activity.callUIHelper.didReceiveFaceDetectControl (isStartDetect, activity.isCallOut);
        }
    }

    /**
     * The peer's info is applied before the control, so the helper has the latest item when the
     * control arrives. The UI is notified even when fdHelper is null, but not after destroy().
     */
    public void didReceiveFaceDetectControlResponseProcess (boolean isStartDetect, long timestamp, FaceDetectItem faceDetectItem) {
        if (this.fdHelper != null) {
            this.setTurnOnDetectFace(isStartDetect);
            this.fdHelper.didReceiveFaceDetectInfoProcess(faceDetectItem);

            this.fdHelper.didReceiveFaceDetectControlProcess(isStartDetect, timestamp);
        }
        // Runs outside the helper check, so after destroy() only this null check stops the UI
        // update.
        if (activity != null) {
            activity.callUIHelper.didReceiveFaceDetectControl (isStartDetect, activity.isCallOut);
        }
    }
    public boolean isTurnOnDetectFace () {
        if (fdHelper != null) {
            return fdHelper.isTurnOnDetectFace();
        } else {
            return false;
        }
    }

    /**
     * Ignored unless the call is talking. Reads activity, so it needs a live activity.
     */
    public void setTurnOnDetectFace (boolean turnOnDetectFace) {
        if (fdHelper != null) {
            if (activity.callStatus == CallStatus.talking) {
                this.fdHelper.setTurnOnDetectFace(turnOnDetectFace);
            }
        }
    }

    /**
     * Like the response below, this is sent only when the helper exists and the call is talking.
     */
    public void sendFaceDetectSyncRequest (String currentUserUid, String targetUserUid) {
        if (fdHelper != null) {
            if (this.activity.callStatus == CallStatus.talking) {
                this.fdHelper.sendFaceDetectSyncRequest(currentUserUid, targetUserUid);
            }
        }
    }
    public void sendFaceDetectSyncResponse (String currentUserUid, String targetUserUid) {
        if (this.fdHelper != null) {
            if (this.activity.callStatus == CallStatus.talking) {
                this.fdHelper.sendFaceDetectSyncResponse(currentUserUid, targetUserUid);
            }
        }
    }

    /**
     * Any exception from the helper is caught and printed here, so a bad frame does not reach the
     * caller that supplied the buffer.
     */
    public void frameProcess (ByteBuffer yuvData, int width, int height, boolean isLocal) {
        try {
            if (fdHelper != null) {
                // Only one frame is in the helper at a time; frames that arrive while it is
                // detecting are discarded, not queued.
                if (!fdHelper.isDetecting()) {
                    Log.v(TAG, "onEncodedVideoFrameReceived step 3");
                    fdHelper.setImage(yuvData, width, height, isLocal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts planar I420 (Y, then all U, then all V) to NV21 (Y, then interleaved V/U). The
     * output is width * height * 3 / 2 bytes, the same size as the input frame.
     */
    public byte[] i420Tonv21(byte[] i420Bytes, int width, int height) {
        // The input must hold at least width * height * 3 / 2 bytes, or the reads from the V plane
        // go past its end.
        final int ySize = width * height;
        byte[] nv21buffer = new byte[ySize * 3 / 2];
        // For 640x360: ySize = 230400 and uvSize = 57600. V/U pairs fill bytes 230400..345599, the
        // end of the buffer.
        final int uvSize = ySize / 4;
        System.arraycopy(i420Bytes, 0, nv21buffer, 0, ySize); // Y
        // For index i, U is read from the first chroma quarter and V from the second, then written
        // as the pair V, U at ySize + 2i; for 640x360, i = 0 writes V to byte 230400 and U to byte
        // 230401.
        for (int i = 0; i < uvSize; i++) {
            byte u = i420Bytes[ySize + i];
            byte v = i420Bytes[ySize + uvSize + i];
            nv21buffer[ySize + i * 2] = v;
            nv21buffer[ySize + i * 2 + 1] = u;
        }

        return nv21buffer;
    }
    /**
     * Same gate as the ByteBuffer overload but without the try/catch, so exceptions from the
     * helper reach the caller; the log also needs yuvData to be non-null.
     */
    public void frameProcess (byte[] yuvData, int width, int height, boolean isLocal) {
        Log.v(TAG, "frameProcess yuvData.length:" + yuvData.length + " width:" + width + " height:" + height);

        if (fdHelper != null) {
            if (!fdHelper.isDetecting()) {
                Log.v(TAG, "frameProcess:setImage");
                fdHelper.setImage(yuvData, width, height, isLocal);
            }
        }
    }
}
