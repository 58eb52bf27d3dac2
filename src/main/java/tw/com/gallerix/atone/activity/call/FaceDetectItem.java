/*
 * Holds one face-detection result exchanged between the call parties. It records whether a face
 * was seen, when the result was published, the accumulated no-face time in milliseconds, the
 * latest face and no-face timestamps, a first-face type and landmark points. The two static
 * helpers encode booleans as "1"/"0" strings. Setting the no-face time also reports it to the
 * server through the current CallActivity, so that setter has a side effect the other setters
 * lack.
 */
package tw.com.gallerix.atone.activity.call;

import android.graphics.PointF;
import android.util.Log;

import tw.com.gallerix.atone.helper.type.FirstFaceType;

public class FaceDetectItem {
    private static String TAG = "FaceDetectItem";

    private String callEventUid;
    private long publishTimestamp;
    /**
     * Stored in milliseconds; the constructor and getNoFaceSeconds convert to and from whole
     * seconds.
     */
    private long noFaceMilliSeconds;
    private long latestHasFaceTimestamp;
    private long latestNoFaceTimestamp;
    private String firstFaceType;

    private PointF leftEarPos;
    private PointF rightEarPos;
    private PointF bottomMouthPos;
    private PointF noseBasePos;

    private int trackingId;

    private boolean hasFace;

    public FaceDetectItem() {
    }

    public FaceDetectItem(String callEventUid, boolean hasFace, long publishTimestamp, int noFaceSeconds, String firstFaceType) {
        this.callEventUid = callEventUid;
        Log.v(TAG, "測試callEventUid是否為NULL");
        // Dereferences callEventUid, so a null uid throws NullPointerException here at
        // construction rather than later.
        callEventUid.length();
        this.hasFace = hasFace;
        // Seconds become milliseconds, e.g. 7 gives 7000.
        this.noFaceMilliSeconds = noFaceSeconds * 1000;
        this.publishTimestamp = publishTimestamp;
        this.firstFaceType = firstFaceType;
    }

    public static String transBooleanToString(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Only the exact string "1" is true; null, "0", "true" and anything else give false.
     */
    public static boolean transStringToBoolean(String value) {
        return (value == null) ? false : value.equals("1");
    }

    public boolean isHasFace() {
        return hasFace;
    }

    public void setHasFace(boolean hasFace) {
        this.hasFace = hasFace;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public long getLatestNoFaceTimestamp() {
        return latestNoFaceTimestamp;
    }

    public void setLatestNoFaceTimestamp(long latestNoFaceTimestamp) {
        this.latestNoFaceTimestamp = latestNoFaceTimestamp;
    }

    public int getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(int trackingId) {
        this.trackingId = trackingId;
    }

    public long getNoFaceMilliSeconds() {
        return noFaceMilliSeconds;
    }

    public void setNoFaceMilliSeconds(long noFaceMilliSeconds) {
        Log.v(TAG, "focus1-3:" + noFaceMilliSeconds);
        this.noFaceMilliSeconds = noFaceMilliSeconds;

        // The value is sent together with the activity's call uid, call direction and
        // previousDisplayCallTimerCounter. With no current CallActivity, the value is only stored.
        if (CallActivity.getInstance() != null) {
            CallActivity instance = CallActivity.getInstance();
            instance.signalHelper.sendNoFaceSecondsToServer(instance.callEventUid, instance.isCallOut, noFaceMilliSeconds, instance.previousDisplayCallTimerCounter);
        }
    }

    public int getNoFaceSeconds() {
        // Integer division truncates, so 4999 ms reports 4 seconds.
        int noFaceInt = (int) getNoFaceMilliSeconds() / 1000;
        Log.v(TAG, "noFaceInt:" + noFaceInt);
        return noFaceInt;
    }

    public long getLatestHasFaceTimestamp() {
        return latestHasFaceTimestamp;
    }

    public void setLatestHasFaceTimestamp(long latestHasFaceTimestamp) {
        this.latestHasFaceTimestamp = latestHasFaceTimestamp;
    }

    public String getFirstFaceType() {
        // A null type reads as FirstFaceType.Empty, so callers never get null from this getter.
        if (firstFaceType == null) {
            return FirstFaceType.Empty;
        } else {
            return firstFaceType;
        }
    }

    public void setFirstFaceType(String firstFaceType) {
        this.firstFaceType = firstFaceType;
    }

    public String getCallEventUid() {
        return callEventUid;
    }

    public void setCallEventUid(String callEventUid) {
        this.callEventUid = callEventUid;
    }

    public PointF getLeftEarPos() {
        return leftEarPos;
    }

    public void setLeftEarPos(PointF leftEarPos) {
        this.leftEarPos = leftEarPos;
    }

    public PointF getRightEarPos() {
        return rightEarPos;
    }

    public void setRightEarPos(PointF rightEarPos) {
        this.rightEarPos = rightEarPos;
    }

    public PointF getBottomMouthPos() {
        return bottomMouthPos;
    }

    public void setBottomMouthPos(PointF bottomMouthPos) {
        this.bottomMouthPos = bottomMouthPos;
    }

    public PointF getNoseBasePos() {
        return noseBasePos;
    }

    public void setNoseBasePos(PointF noseBasePos) {
        this.noseBasePos = noseBasePos;
    }
}
