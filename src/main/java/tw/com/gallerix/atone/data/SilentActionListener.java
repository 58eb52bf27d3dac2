package tw.com.gallerix.atone.data;

import tw.com.gallerix.atone.activity.call.FaceDetectItem;

/**
 * Actions delivered by silent push: time sync, answer and hang-up for each call provider, and
 * face-detect messages. Hang-ups carry the end cause.
 */
public interface SilentActionListener {

    public void didReceiveTimeSync(String callEventUid);

    public void didReceiveOpenTokCallAnswered(String callEventUid);


    public void didReceiveOpenTokCallHangUp(int endCause, String callEventUid);

    public void didReceiveAgoraCallAnswered(String callEventUid);


    public void didReceiveAgoraCallHangUp(int endCause, String callEventUid);



    public void didReceiveSingleConCallAnswered(String callEventUid);


    public void didReceiveSingleConCallHangUp(int endCause, String callEventUid);



    // ---- For Face Detect ----
    public void didReceiveFaceDetectControl(String callEventUid, boolean isTurnOn, long publishTimestamp);

    public void didReceiveFaceDetectControlResponse(boolean isTurnOnDetectFace, FaceDetectItem faceDetectItem);

    public void didReceiveFaceDetectInfo(FaceDetectItem faceDetectItem);

    public void didReceiveFaceDetectSyncRequest(FaceDetectItem faceDetectItem);

    public void didReceiveFaceDetectSyncResponse(FaceDetectItem faceDetectItem);


    // ----       END        ----



}
