package tw.com.gallerix.atone.data;

import tw.com.gallerix.atone.activity.call.FaceDetectItem;

/**
 * Actions delivered by silent push: time sync, answer and hang-up for each call provider, and
 * face-detect messages. Hang-ups carry the call duration.
 */
public interface SilentActionListener {

    public void didReceiveTimeSync(String alert);

    public void didReceiveOpenTokCallAnswered(String alert);


    public void didReceiveOpenTokCallHangUp(int duration, String alert);

    public void didReceiveAgoraCallAnswered(String alert);


    public void didReceiveAgoraCallHangUp(int duration, String alert);



    public void didReceiveSingleConCallAnswered(String alert);


    public void didReceiveSingleConCallHangUp(int duration, String alert);



    // ---- For Face Detect ----
    public void didReceiveFaceDetectControl(String url, boolean value, long technology);

    public void didReceiveFaceDetectControlResponse(boolean value, FaceDetectItem object);

    public void didReceiveFaceDetectInfo(FaceDetectItem object);

    public void didReceiveFaceDetectSyncRequest(FaceDetectItem object);

    public void didReceiveFaceDetectSyncResponse(FaceDetectItem object);


    // ----       END        ----



}
