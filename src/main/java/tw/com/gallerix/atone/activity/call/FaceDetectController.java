/*
 * Runs ML Kit face detection on video frames during a call and turns each result into a
 * FaceDetectItem that tracks whether a face is present, the accumulated time without a face, and
 * what kind of transition the frame represents. A frame goes through setImageProcess to the
 * detector asynchronously; the success listener calls detectSucessProcess, which builds a has-face
 * or no-face item and passes it to setLatestFaceDetectItem. That method folds the previous item
 * into the new one, stores it as the latest, and mirrors the no-face time into the CallEventItem.
 * The UI callback then runs, and a server notification is pushed only when the transition type
 * differs from the one last pushed. startDetect must run first, because every item builder returns
 * null while isStartDetect is false.
 */
package tw.com.gallerix.atone.activity.call;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.android.volley.Response;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import io.agora.rtc2.IRtcEngineEventHandler;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.FirstFaceType;
import tw.com.gallerix.atone.helper.type.JsonHelper;
import tw.com.gallerix.atone.item.CallEventItem;

/**
 * Each instance holds one ML Kit detector, sized to the call's mask mode, plus the previous
 * detection result that every new result is compared against. The public flags are read and
 * written from outside, and they change how results are accumulated.
 */
public class FaceDetectController {

    /**
     * Log tag used by the Log and Logger calls below.
     */
    private static String TAG = "FaceDetectController";

    /**
     * Receives withFaceUIProcess or withoutFaceUIProcess after each result is stored. It may be
     * null, and the calls check for that.
     */
    private FaceDetectInterface faceDetectInterface;
    /**
     * Created once in the constructor with options chosen from the call's mask mode, and closed in
     * destroy.
     */
    private FaceDetector faceDetector;
    /**
     * The previous result. The no-face time and transition checks read it before the new item
     * replaces it. A null value means nothing has been recorded since detection last started.
     */
    private FaceDetectItem latestFaceDetectItem;

    /**
     * Supplies isCallOut, the signal helper and the API context. The no-face math branches on
     * isCallOut.
     */
    private CallActivity act;
    private CallEventItem cei;

    /**
     * Gates the frame entry points and both item builders. While it is false, frames are ignored
     * and createNoFaceItem and createHasFaceItem return null.
     */
    public boolean isStartDetect = false;
    /**
     * Accumulated no-face time is carried from item to item only while both this and
     * isTurnOnDetectFace are true. Otherwise new items start at 0 or keep the previous value.
     */
    public boolean isStartCountNoFaceSeconds = false;

    public boolean isTurnOnDetectFace = false;
    /**
     * Set true when a frame is submitted to the detector, and reset in both the success and
     * failure listeners.
     */
    public boolean isDetecting = false;

    /**
     * The transition type most recently pushed to the server. A push happens only when the current
     * type differs from it. It is not reset in stopDetect or destroy, so it persists across
     * restarts.
     */
    private String latestUsedFirstFaceType = FirstFaceType.Empty;

    /**
     * cei is assigned before createDetectorOptions runs because the options read
     * cei.getMaskMode(). If cei is null, the fast, no-mask options are used.
     */
    public FaceDetectController(FaceDetectInterface faceDetectInterface, CallEventItem cei, CallActivity act){

        Log.v(TAG, "createDetectorOptions");
        this.cei = cei;
        this.act = act;
        this.faceDetector = FaceDetection.getClient(createDetectorOptions());
        Log.v(TAG, "createDetectorOptions end");
        this.faceDetectInterface = faceDetectInterface;
    }

    public void destroy(){
        Log.v(TAG, "[destroy]");

        try {
            // Errors from close are printed and ignored, so the remaining fields are still
            // cleared.
            faceDetector.close();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        // Because isStartDetect is reset below, frames passed to setImageProcess after destroy
        // skip detection instead of touching the nulled detector.
        faceDetector = null;
        faceDetectInterface = null;
        latestFaceDetectItem = null;
        cei = null;
        act = null;
        isStartDetect = false;
        isStartCountNoFaceSeconds = false;
        isTurnOnDetectFace = false;
    }

    /**
     * Starts detection only on the side where act.isCallOut is false. It seeds
     * latestFaceDetectItem with a no-face item, so the first real result has something to compare
     * against.
     */
    public void startDetect(){
        Log.v(TAG, "startDetect");
        if(!act.isCallOut) {
            isStartDetect = true;
            // createFirstFaceItem ignores isStartDetect, and with no earlier item, checkFaceInfo
            // gives this seed the Empty type. The next frame therefore becomes
            // FirstWithFaceAllTime or FirstWithoutFaceAllTime.
            setLatestFaceDetectItem(createFirstFaceItem());
        }
    }

    public void stopDetect(){
        Log.v(TAG, "stopDetect");
        isStartDetect = false;
        // Sets the latest item to null directly, bypassing the no-face math and the cei update. A
        // later startDetect then begins again from the Empty type.
        setLatestDetectItem(null);
    }

    public void startCountNoFaceSeconds(){
        isStartCountNoFaceSeconds = true;
    }

    public void stopCountNoFaceSeconds(){
        isStartCountNoFaceSeconds = false;
    }

    public boolean isTurnOnDetectFace() {
        return isTurnOnDetectFace;
    }

    public void setTurnOnDetectFace(boolean turnOnDetectFace) {
        isTurnOnDetectFace = turnOnDetectFace;
    }

    /**
     * Returns the ML Kit default labeler options; nothing in this class builds a labeler from
     * them.
     */
    private ImageLabelerOptions createImageLabelerOptions(){
        return ImageLabelerOptions.DEFAULT_OPTIONS;
    }

    /**
     * Chooses detector options from the call's mask mode. Both variants enable all landmarks,
     * which faceContourProcess needs for MOUTH_BOTTOM and NOSE_BASE. Both ignore faces whose width
     * is under 20% of the image width.
     */
    private FaceDetectorOptions createDetectorOptions(){
        FaceDetectorOptions detectorOptions;
        Log.i(TAG, "this.cei:" + this.cei);

        // Mask mode 1 selects the accurate performance mode. Any other value, or a null cei,
        // selects the fast mode.
        if(cei != null && cei.getMaskMode() == 1){
            Log.v(TAG, "【可戴口罩!】");
            detectorOptions =
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                            .setMinFaceSize(0.2f)
                            .build();

        }
        else{
            Log.v(TAG, "【不可戴口罩!】");
            detectorOptions =
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                            .setMinFaceSize(0.2f)
                            .build();
        }

        return detectorOptions;
    }

    /**
     * Wraps an NV21 buffer as an InputImage and submits it to the detector. The result arrives
     * later on the ML Kit listeners, not in the return value. The InputImage is returned, or null
     * if detection is off or building or submitting the image throws.
     */
    public InputImage setImageProcess(ByteBuffer videoBuffer, int videoWidth, int videoHeight, boolean isLocal){

        InputImage image = null;
        try{

            Log.v(TAG, "onEncodedVideoFrameReceived step 5");

            // When detection has not started, the frame is dropped and null is returned.
            if(isStartDetect){
                isDetecting = true;
                // The local and remote paths differ only in rotation: getRotation gives 0 for
                // local frames and 270 for remote ones.
                if(isLocal){
                    //上圖片
                    image = InputImage.fromByteBuffer(videoBuffer, videoWidth, videoHeight, getRotation(videoWidth, videoHeight, isLocal), ImageFormat.NV21);
                }
                else{
                    //上圖片
                    Log.v(TAG, "Agora setImageProcess:" + videoWidth + "," + videoHeight);
                    image = InputImage.fromByteBuffer(videoBuffer, videoWidth, videoHeight, getRotation(videoWidth, videoHeight, isLocal), ImageFormat.NV21);
                    Log.v(TAG, "onEncodedVideoFrameReceived step 6");
                }

                Log.v(TAG, "onEncodedVideoFrameReceived step 7");
                // Both listeners clear isDetecting after handling the result. If an exception is
                // caught below instead, the listeners never run and isDetecting stays true.
                faceDetector.process(image).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(List<Face> faces) {
                        Log.v(TAG, "onEncodedVideoFrameReceived step 8");
                        detectSucessProcess(faces);
                        isDetecting = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.v(TAG, "onEncodedVideoFrameReceived step 9");
                        detectFailProcess(e);
                        isDetecting = false;
                    }
                });
            }
            else{
                Log.v(TAG, "onEncodedVideoFrameReceived step 10");
            }
        }
        catch(Exception ex){
            // Any exception while building or submitting the image is printed and turned into a
            // null return.
            ex.printStackTrace();
            return null;
        }

        return image;
    }

    /**
     * Same flow as the ByteBuffer overload, but the byte array is read as YV12 rather than NV21.
     * Frames are ignored unless isStartDetect is true.
     */
    public InputImage setImageProcess(byte[] videoBuffer, int videoWidth, int videoHeight, boolean isLocal){
        InputImage image = null;
        try{
            if(isStartDetect){

                Log.v(TAG, "Bingo 1!");
                // Marks a detection in flight; the success and failure listeners below reset it.
                isDetecting = true;
                //上圖片
                image = InputImage.fromByteArray(videoBuffer, videoWidth, videoHeight, getRotation(videoWidth, videoHeight, isLocal), InputImage.IMAGE_FORMAT_YV12);
                Log.v(TAG, "Bingo 2!");

                faceDetector.process(image).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(List<Face> faces) {
                        Log.v(TAG, "Bingo 3!");
                        detectSucessProcess(faces);
                        isDetecting = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.v(TAG, "Bingo 4!");
                        detectFailProcess(e);
                        isDetecting = false;
                    }
                });
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

        return image;
    }

    /**
     * Draws src and then watermark, offset by the padding, onto a new ARGB_8888 bitmap. It returns
     * null when src is null.
     */
    private Bitmap createWaterMaskBitmap(Bitmap src, Bitmap watermark, int paddingLeft, int paddingTop) {
        if (src == null) {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();
        //创建一个bitmap
        Bitmap newb = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        //将该图片作为画布
        Canvas canvas = new Canvas(newb);
        //在画布 0，0坐标上开始绘制原始图片
        canvas.drawBitmap(src, 0, 0, null);
        //在画布上绘制水印图片
        canvas.drawBitmap(watermark, paddingLeft, paddingTop, null);
        //保存
        canvas.save();
        //存储
        canvas.restore();
        return newb;
    }

    /**
     * Returns the stored previous result, or null if detection is stopped or nothing has been
     * recorded yet.
     */
    public FaceDetectItem getLatestFaceDetectItem() {
        Log.v(TAG, "!getLatestFaceDetectItem 1");
        return this.latestFaceDetectItem;
    }

    /**
     * Order matters here. The no-face math and checkFaceInfo must read the previous
     * latestFaceDetectItem, so the assignment to it has to come after both. A null item, which
     * createNoFaceItem and createHasFaceItem return while detection is stopped, leaves all state
     * unchanged.
     */
    private void setLatestFaceDetectItem(FaceDetectItem currentFaceDetectItem) {
        // Detection results, the startDetect seed and items from setFdiProcess all pass through
        // here, and cei.setNoFaceSeconds is updated on each call with a non-null item.
        Log.v(TAG, "setLatestFaceDetectItem 1");
        if(currentFaceDetectItem != null && this.latestFaceDetectItem != null) {
            Log.v(TAG, "setLatestFaceDetectItem 2:" + currentFaceDetectItem.getNoFaceSeconds());
            // Skipped for the first item after startDetect, because there is no previous item yet.
            // The seed therefore keeps the values createFirstFaceItem gave it.
            calculateFaceDetectItemProcess(currentFaceDetectItem, this.latestFaceDetectItem, act.isCallOut);
        }

        if(currentFaceDetectItem != null) {
            //設定FirstFaceType
            checkFaceInfo(currentFaceDetectItem);
            Log.v(TAG, "getFirstFaceType 1:" + currentFaceDetectItem.getFirstFaceType());
            //設定NoFaceSeconds
            this.latestFaceDetectItem = currentFaceDetectItem;

            if(currentFaceDetectItem.getFirstFaceType().equals(FirstFaceType.Empty)){
                cei.setNoFaceSeconds(currentFaceDetectItem.getNoFaceSeconds());
            }
            else{
                cei.setNoFaceSeconds(currentFaceDetectItem.getNoFaceSeconds());
            }
            Log.v(TAG, "}{ Final:" + currentFaceDetectItem.getNoFaceSeconds());
        }
    }

    /**
     * Entry point for Agora face-position reports. Any non-empty array counts as a face.
     * withFaceProcess receives null, so no mouth or nose landmarks are stored for these results.
     */
    public void detectSucessProcess(IRtcEngineEventHandler.AgoraFacePositionInfo[] agoraFacePositionInfos) {

        //沒有臉
        if (agoraFacePositionInfos.length == 0) {
            withoutFaceProcess();
        }
        //有臉
        else {
            withFaceProcess(null);
        }
    }

    /**
     * Maps an ML Kit result to a has-face or no-face step. An empty list means no face. Otherwise
     * the outcome depends on where the bounding box's center falls.
     */
    public void detectSucessProcess(List<Face> faces) {

        Log.v(TAG, "偵測成功，共有幾張臉:" + faces.size());

        //沒有臉
        if (faces.size() == 0) {
            withoutFaceProcess();
        }
        //有臉
        else {
            for (Face face : faces){
                // Example: a box from (100, 100) to (300, 400) has center (200, 250), which lies
                // inside the accepted range, so it counts as a face. A box centered at x = 400 is
                // treated like an empty result.
                Rect bounds = faces.get(0).getBoundingBox();
                float centerX = bounds.exactCenterX();
                float centerY = bounds.exactCenterY();
                // only a face centered inside this area counts as present
                if (90 < centerX && centerX < 380 && 80 < centerY && centerY < 500) {
                    withFaceProcess(faces.get(0));
                }
                else {
                    withoutFaceProcess();
                }
            }
        }
    }

    /**
     * Logs each label's text and confidence. For an empty list, only the count is logged.
     */
    private void labelDetectSucessProcess(List<ImageLabel> imgLabels){
        Log.i(TAG, "物件偵測成功，共有物件:" + imgLabels.size());

        //有物件
        if (imgLabels.size() != 0) {
            for(ImageLabel imgLabel : imgLabels){
                String text = imgLabel.getText();
                float confidence = imgLabel.getConfidence();
                int index = imgLabel.getIndex();
                Log.i(TAG, "label text:" + text);
                Log.i(TAG, "label confidence:" + confidence);
            }
        }
    }

    /**
     * Detection failures are only printed, so no item is created and the stored state does not
     * change.
     */
    private void detectFailProcess(Exception e) {
        Log.v(TAG, "偵測失敗");
        e.printStackTrace();
    }

    /**
     * Records a has-face item and notifies the UI. The item is null while detection is stopped,
     * and in that case no push happens either.
     */
    private void withFaceProcess(Face face) {
        Log.v(TAG, "withFaceProcess 1");
        FaceDetectItem faceDetectItem = createHasFaceItem(face);
        setLatestFaceDetectItem(faceDetectItem);

        if(faceDetectInterface != null)
            faceDetectInterface.withFaceUIProcess(faceDetectItem);

        // Example: after the Empty seed, the first face frame becomes FirstWithFaceAllTime and is
        // pushed. The next face frame becomes ContinuosWithFace, which also differs from the last
        // pushed type, so it is pushed too. Any further face frames stay ContinuosWithFace and are
        // not pushed.
        if(this.latestFaceDetectItem != null) {
            //....判斷有沒有第一次進來的狀態, 如果有就判斷有沒有被使用過.

            if (
                    (this.latestFaceDetectItem.getFirstFaceType().equals(FirstFaceType.FirstWithFaceDuringPeriod) ||
                            this.latestFaceDetectItem.getFirstFaceType().equals(FirstFaceType.FirstWithFaceAllTime) ||
                            this.latestFaceDetectItem.getFirstFaceType().equals(FirstFaceType.ContinuosWithFace))
                            && ! latestUsedFirstFaceType.equals(this.latestFaceDetectItem.getFirstFaceType())
            ){

                // Recording the type before the network call means repeated frames of the same
                // type never push twice in a row.
                Log.v(TAG, "withFaceProcess 2");
                //如果沒被使用過，就使用他，把他設為已被使用
                latestUsedFirstFaceType = this.latestFaceDetectItem.getFirstFaceType();
                pushFaceDetectNoti(true, this.latestFaceDetectItem, isTurnOnDetectFace());


            }
        }
    }

    /**
     * The no-face counterpart of withFaceProcess. It pushes with hasFace false, but only for the
     * three no-face transition types, and only when the type differs from the last one pushed.
     */
    private void withoutFaceProcess() {

        Log.v(TAG, "withoutFaceProcess 1");

        FaceDetectItem faceDetectItem = createNoFaceItem();
        setLatestFaceDetectItem(faceDetectItem);
        if(faceDetectInterface != null)
            faceDetectInterface.withoutFaceUIProcess(faceDetectItem);

        Log.v(TAG, "----- check process -----");
        Log.v(TAG, "this.latestFaceDetectItem:" + this.latestFaceDetectItem);
        // The item may be null because detection has stopped. In that case this reads the stored
        // previous item, which stopDetect has set to null.
        if(this.latestFaceDetectItem != null) {

            if (
                    (this.latestFaceDetectItem.getFirstFaceType().equals(FirstFaceType.FirstWithoutFaceDuringPeriod) ||
                            this.latestFaceDetectItem.getFirstFaceType().equals(FirstFaceType.FirstWithoutFaceAllTime) ||
                            this.latestFaceDetectItem.getFirstFaceType().equals(FirstFaceType.ContinuosWithoutFace))
                            && !latestUsedFirstFaceType.equals(this.latestFaceDetectItem.getFirstFaceType())
            ) {

                latestUsedFirstFaceType = this.latestFaceDetectItem.getFirstFaceType();
                Log.v(TAG, "withoutFaceProcess 2");

                pushFaceDetectNoti(false, this.latestFaceDetectItem, isTurnOnDetectFace);
            }
        }
    }

    /**
     * Reports a face result to the server and, on Agora calls, also sends it to the other side
     * through the signal helper. A null currentFdi sends nothing. The hasFace argument is not
     * used; the item's own isHasFace value is sent.
     */
    public void pushFaceDetectNoti(boolean hasFace, FaceDetectItem currentFdi, boolean isDetectFaceButtonOn) {

        Log.v(TAG, "pushFaceDetectNoti");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                Logger.log(TAG, "response:" + response);
                try {
                    // Only a "nullData" status is acted on, by logging it. JSON or other errors
                    // are printed and recorded in Crashlytics through logException.
                    if(JsonHelper.checkResponseItem(response)) {
                        if (response != null && !response.equals("")) {

                            JSONObject jsonObj = new JSONObject(response);

                            if (jsonObj.getString("responseStatus") != null) {
                                if (jsonObj.getString("responseStatus").equals("nullData")) {
                                    Logger.log(TAG, "Fail to pushFaceDetectNoti");
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    logException(e);
                } catch (Exception e) {
                    logException(e);
                }
            }
        };

        // The signal message is sent only when act and its signal helper exist and the call is an
        // Agora call. The API push below needs only a non-null item.
        if(currentFdi != null) {

            //push到Client
            if(act != null && act.signalHelper != null && act.getCallEventItem().isAgora()) {
                act.signalHelper.willSendFaceResultToClient(cei.getCallEventUid(), currentFdi.isHasFace(), act.getSharePool().getAgoraClient());
            }

            // Callee uid comes first and caller uid second, both taken from cei, along with the
            // trial-time flag and the current wall-clock time.
            ApiHelper.pushFaceDetectInfo(cei.getCalleeUserUid(), cei.getCallerUserUid(), cei.getCallEventUid(), currentFdi.getNoFaceSeconds(), currentFdi.isHasFace(),
                    act.checkIsInTrialTime(), System.currentTimeMillis(), currentFdi.getFirstFaceType(), isDetectFaceButtonOn, act, responseListener);
        }
    }

    /**
     * Like pushFaceDetectNoti, but the caller supplies both user uids, and no trial flag or signal
     * message is sent. A null currentFdi sends nothing.
     */
    public void pushFaceDetectSyncRequest(FaceDetectItem currentFdi, boolean isDetectFaceButtonOn, String currentUserUid, String targetUserUid){
        Log.v(TAG, "pushFaceDetectSyncRequest");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                Logger.log(TAG, "response:" + response);
                try {
                    String responseStatus;

                    if(JsonHelper.checkResponseItem(response)) {

                        JSONObject jsonObj = new JSONObject(response);
                        responseStatus = jsonObj.getString("responseStatus");
                        if (responseStatus.equals("nullData")) {
                            Logger.log(TAG, "Fail to pushFaceDetectNoti");
                        }
                    }

                } catch (JSONException e) {
                    logException(e);
                } catch (Exception e) {
                    logException(e);
                }
            }
        };

        // Only the call-event uid is taken from cei here; both user uids come from the parameters.
        if(currentFdi != null) {
            ApiHelper.pushFaceDetectSyncRequest(currentUserUid, targetUserUid, cei.getCallEventUid(), currentFdi.getNoFaceSeconds(), currentFdi.isHasFace(),
                     System.currentTimeMillis(), currentFdi.getFirstFaceType(), isDetectFaceButtonOn, act, responseListener);
        }
    }

    /**
     * Mirrors pushFaceDetectSyncRequest with the same arguments, but sends them through
     * ApiHelper.pushFaceDetectSyncResponse. Responses are handled the same way.
     */
    public void pushFaceDetectSyncResponse(FaceDetectItem currentFdi, boolean isDetectFaceButtonOn, String currentUserUid, String targetUserUid) {
        Log.v(TAG, "pushFaceDetectSyncResponse");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                Logger.log(TAG, "response:" + response);
                try {
                    String responseStatus;

                    if(JsonHelper.checkResponseItem(response)) {

                        JSONObject jsonObj = new JSONObject(response);
                        responseStatus = jsonObj.getString("responseStatus");
                        if (responseStatus.equals("nullData")) {
                            Logger.log(TAG, "Fail to pushFaceDetectNoti");
                        }
                    }

                } catch (JSONException e) {
                    logException(e);
                } catch (Exception e) {
                    logException(e);
                }
            }
        };

        if(currentFdi != null) {

            //push到Atone DB
            ApiHelper.pushFaceDetectSyncResponse(currentUserUid, targetUserUid, cei.getCallEventUid(), currentFdi.getNoFaceSeconds(), currentFdi.isHasFace(),
                    System.currentTimeMillis(), currentFdi.getFirstFaceType(), isDetectFaceButtonOn, act, responseListener);
        }
    }

    /**
     * Sends the item's state through ApiHelper.pushFaceDetectControlResponse, using callee and
     * caller uids from cei. A null item sends nothing.
     */
    public void pushFaceDetectControlResponse(boolean isOn, FaceDetectItem faceDetectItem, boolean isDetectFaceButtonOn) {
        Log.v(TAG, "pushFaceDetectControlResponse");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                Logger.log(TAG, "response:" + response);
                try {
                    String responseStatus;

                    if(JsonHelper.checkResponseItem(response)) {

                        JSONObject jsonObj = new JSONObject(response);
                        responseStatus = jsonObj.getString("responseStatus");
                        if (responseStatus.equals("nullData")) {
                            Logger.log(TAG, "Fail to pushFaceDetectNoti");
                        }
                    }

                } catch (JSONException e) {
                    logException(e);
                } catch (Exception e) {
                    logException(e);
                }
            }
        };

        if(faceDetectItem != null) {
            //push對應Task的事件到Atone DB
            ApiHelper.pushFaceDetectControlResponse(cei.getCalleeUserUid(), cei.getCallerUserUid(), cei.getCallEventUid(), faceDetectItem.getNoFaceSeconds(), faceDetectItem.isHasFace(),
                   System.currentTimeMillis(), faceDetectItem.getFirstFaceType(), isDetectFaceButtonOn, act, responseListener);
        }
    }

    /**
     * Folds the previous item into the new one. It first computes the no-face time and applies it
     * according to the counting flags, then stamps the new item's no-face time if it has no face.
     */
    private void calculateFaceDetectItemProcess(FaceDetectItem newItem, FaceDetectItem oldItem, boolean isCallOut){
        Log.v(TAG, "calculateFaceDetectItemProcess");

        // The computed value is only a candidate; setNoFaceSecondsToNewFdi decides whether the
        // item actually takes it.
        long noFaceMilliSeconds = calculateNoFaceSeconds(newItem, oldItem, isCallOut);
        setNoFaceSecondsToNewFdi(noFaceMilliSeconds, newItem);

        // For a no-face item, this overwrites the timestamp the builder set at creation with the
        // current time, which is slightly later.
        long currentTimestamp = System.currentTimeMillis();
        setNofaceTimestampToNewFdi(currentTimestamp, newItem, oldItem);

    }

    /**
     * Returns accumulated no-face milliseconds based on the has-face states of the old and new
     * items. It returns 0 when either item is null.
     */
    private long calculateNoFaceSeconds(FaceDetectItem newItem, FaceDetectItem oldItem, boolean isCallOut){
        long noFaceMilliSeconds = 0;

        // Example for no-face to face: old noFace 3000 ms and old latestNoFace 10000, with new
        // publish 12500, gives 3000 + 2500 = 5500. For two no-face frames at publish times 10000
        // and 11000 with old noFace 3000, the result is 4000.
        if(newItem != null && oldItem != null){
            // On the calling side, the new item's own value is used as is, since that value is
            // reported by the other party.
            if(isCallOut){
                noFaceMilliSeconds = newItem.getNoFaceMilliSeconds();
                Log.v(TAG, "主播回傳的NoFaceMilliSeconds:"  + newItem.getNoFaceMilliSeconds());
            }
            else if(newItem.isHasFace() && !oldItem.isHasFace()){
                // A zero timestamp means no no-face moment was recorded, so the previous total
                // carries over without adding a gap.
                if(oldItem.getLatestNoFaceTimestamp() != 0){
                    noFaceMilliSeconds = oldItem.getNoFaceMilliSeconds() + (newItem.getPublishTimestamp() - oldItem.getLatestNoFaceTimestamp());
                }
                else{
                    noFaceMilliSeconds = oldItem.getNoFaceMilliSeconds();
                }
                Log.v(TAG, "O新的有臉，舊的沒臉:" + (int) noFaceMilliSeconds);
            }
            else if(!newItem.isHasFace() && oldItem.isHasFace()){
                if(oldItem.getPublishTimestamp() != 0){
                    // The gap since the last face frame is counted as time without a face.
                    noFaceMilliSeconds = oldItem.getNoFaceMilliSeconds() + (newItem.getPublishTimestamp() - oldItem.getPublishTimestamp());
                }
                else{
                    noFaceMilliSeconds = oldItem.getNoFaceMilliSeconds();
                }
                Log.v(TAG, "X新的沒臉，舊的有臉:" + (int) noFaceMilliSeconds);
            }
            else if(!newItem.isHasFace() && !oldItem.isHasFace()){
                if(oldItem.getPublishTimestamp() != 0){
                    Log.v(TAG, "持續沒臉 1");
                    Log.v(TAG, "持續沒臉 11:" + oldItem.getNoFaceMilliSeconds());
                    Log.v(TAG, "持續沒臉 12:" + newItem.getPublishTimestamp());
                    Log.v(TAG, "持續沒臉 13:" + oldItem.getPublishTimestamp());
                    // Two no-face frames in a row add the time between their publish timestamps.
                    noFaceMilliSeconds = oldItem.getNoFaceMilliSeconds() + (newItem.getPublishTimestamp() - oldItem.getPublishTimestamp());
                }
                else{
                    noFaceMilliSeconds = oldItem.getNoFaceMilliSeconds();
                    Log.v(TAG, "持續沒臉 2");
                }
                Log.v(TAG, "持續沒臉:" + (int) noFaceMilliSeconds);
            }
            else if(newItem.isHasFace() && oldItem.isHasFace()){
                // Face in both frames: the total is carried over unchanged.
                noFaceMilliSeconds = oldItem.getNoFaceMilliSeconds();
                Log.v(TAG, "持續有臉:" + (int) noFaceMilliSeconds);
            }
        }

        return noFaceMilliSeconds;
    }

    /**
     * Decides whether the new item takes the computed no-face time. While counting is active and
     * detection is turned on, a non-zero value replaces the item's own value, while 0 leaves the
     * value the builder copied.
     */
    private void setNoFaceSecondsToNewFdi(long noFaceMilliSeconds, FaceDetectItem newItem){
        Log.v(TAG, "setNoFaceSecondsToNewFdi:" + noFaceMilliSeconds);
        // Both flags must be true. If either is false, the value freezes or is passed through for
        // the calling side.
        if(isStartCountNoFaceSeconds && isTurnOnDetectFace) {
            Log.v(TAG, "setNoFaceSecondsToNewFdi 1-1:" + noFaceMilliSeconds);
            if(noFaceMilliSeconds != 0) {
                Log.v(TAG, "setNoFaceSecondsToNewFdi 1-2:" + noFaceMilliSeconds);
                newItem.setNoFaceMilliSeconds(noFaceMilliSeconds);
            }
        }
        else{
            Log.v(TAG, "setNoFaceSecondsToNewFdi 2-1:" + noFaceMilliSeconds);
            // Here the stored previous item is still the old one, because setLatestFaceDetectItem
            // assigns the new item only after this runs.
            if( getLatestFaceDetectItem() != null && getLatestFaceDetectItem().getNoFaceSeconds() != 0) {
                Log.v(TAG, "setNoFaceSecondsToNewFdi 2-2:" + noFaceMilliSeconds);
                // When the previous total is non-zero, the calling side takes the computed value,
                // and the other side keeps the previous total unchanged.
                if(act.isCallOut){
                    newItem.setNoFaceMilliSeconds(noFaceMilliSeconds);
                }
                else{
                    newItem.setNoFaceMilliSeconds(getLatestFaceDetectItem().getNoFaceMilliSeconds());
                }
            }
            else{
                // When the previous total is zero, only the calling side takes the computed value.
                // On the other side, the item keeps whatever the builder gave it.
                Log.v(TAG, "setNoFaceSecondsToNewFdi 3-1:" + noFaceMilliSeconds);
                if(act.isCallOut) {
                    newItem.setNoFaceMilliSeconds(noFaceMilliSeconds);
                }
            }
        }
    }

    /**
     * Only no-face items get a new timestamp. Has-face items keep the no-face timestamp copied
     * from the previous item.
     */
    private void setNofaceTimestampToNewFdi(long currentTimestamp, FaceDetectItem newItem, FaceDetectItem oldItem){
        Log.v(TAG, "setNofaceTimestampToNewFdi");
        if(! newItem.isHasFace() ){
            newItem.setLatestNoFaceTimestamp(currentTimestamp);
        }
    }

    /**
     * Sets the transition type by comparing the new item with the stored previous one. This must
     * run before the new item is stored.
     */
    private void checkFaceInfo(FaceDetectItem faceDetectItem){

        // No previous item exists only for the startDetect seed or a setFdiProcess item with
        // nothing stored, and both get the Empty type.
        if(this.latestFaceDetectItem == null){ //從沒偵測過
            //首次判定, 目的是要算出來自啟動模式後的第一次或則是自照臉模式後的第一次
            Log.v(TAG, "[] all false");
            faceDetectItem.setFirstFaceType(FirstFaceType.Empty);
        }
        else{
            // After an Empty item, the next frame is always a first-ever type, whatever the face
            // state is.
            if(this.latestFaceDetectItem.getFirstFaceType().equals(FirstFaceType.Empty)) {

                if(faceDetectItem.isHasFace()){
                    Log.v(TAG, "上次無記錄，新的有臉");
                    faceDetectItem.setFirstFaceType(FirstFaceType.FirstWithFaceAllTime);
                }
                else{
                    Log.v(TAG, "上次無記錄，新的無臉");
                    Log.v(TAG, "[FirstWithoutFaceAllTime] 1");
                    faceDetectItem.setFirstFaceType(FirstFaceType.FirstWithoutFaceAllTime);
                }
            }
            else{
                // Face to face gives ContinuosWithFace, and no-face to no-face gives
                // ContinuosWithoutFace. Only a change of state can produce a First type.
                if( this.latestFaceDetectItem.isHasFace() && faceDetectItem.isHasFace() ){
                    Log.v(TAG, "[] 一直有");
                    faceDetectItem.setFirstFaceType(FirstFaceType.ContinuosWithFace);
                }
                else if( this.latestFaceDetectItem.isHasFace() && ! faceDetectItem.isHasFace() ){
                    Log.v(TAG, "[] 有->無");
                    // A previous has-face item with no no-face timestamp means no face has been
                    // lost since detection started, so this becomes the all-time first loss.
                    if(this.latestFaceDetectItem.getLatestNoFaceTimestamp() == 0){
                        Log.v(TAG, "[] 第1次無");
                        Log.v(TAG, "[FirstWithoutFaceAllTime] 2");
                        faceDetectItem.setFirstFaceType(FirstFaceType.FirstWithoutFaceAllTime);
                    }
                    else{
                        faceDetectItem.setFirstFaceType(FirstFaceType.FirstWithoutFaceDuringPeriod);
                    }
                }
                else if( ! this.latestFaceDetectItem.isHasFace() && faceDetectItem.isHasFace() ){
                    Log.v(TAG, "[] 無->有");
                    // The no-face to face case uses the same rule with the has-face timestamp: a
                    // zero timestamp makes this the first face since detection started.
                    if(this.latestFaceDetectItem.getLatestHasFaceTimestamp() == 0){
                        Log.v(TAG, "[] 第1次有");
                        faceDetectItem.setFirstFaceType(FirstFaceType.FirstWithFaceAllTime);
                    }
                    else{
                        faceDetectItem.setFirstFaceType(FirstFaceType.FirstWithFaceDuringPeriod);
                    }
                }
                else if( ! this.latestFaceDetectItem.isHasFace() && ! faceDetectItem.isHasFace() ){
                    Log.v(TAG, "[] 一直無");
                    Log.v(TAG, "[ContinuosWithoutFace] 1");
                    faceDetectItem.setFirstFaceType(FirstFaceType.ContinuosWithoutFace);
                }
            }
        }
    }

    /**
     * Builds the startDetect seed: no face, published now, with other fields left at the item's
     * defaults. It ignores isStartDetect.
     */
    private FaceDetectItem createFirstFaceItem(){
        Log.v(TAG, "createFirstFaceItem");
        FaceDetectItem faceDetectItem = new FaceDetectItem();

        faceDetectItem.setHasFace(false);
        faceDetectItem.setPublishTimestamp(System.currentTimeMillis());
        return faceDetectItem;
    }

    /**
     * Builds a no-face item stamped with the current time, or returns null while detection is
     * stopped.
     */
    private FaceDetectItem createNoFaceItem(){
        // A null return here makes setLatestFaceDetectItem, the UI callback and the push all do
        // nothing.
        if(isStartDetect) {
            FaceDetectItem faceDetectItem = new FaceDetectItem();
            faceDetectItem.setPublishTimestamp(System.currentTimeMillis()); //防呆

            faceDetectItem.setLatestNoFaceTimestamp(faceDetectItem.getPublishTimestamp());

            faceDetectItem.setHasFace(false);

            // The last has-face timestamp is copied forward so checkFaceInfo can tell a first face
            // from a returning one.
            if(latestFaceDetectItem != null) {
                faceDetectItem.setLatestHasFaceTimestamp(latestFaceDetectItem.getLatestHasFaceTimestamp());

                // Accumulated no-face time carries over only while counting is active and
                // detection is turned on. Otherwise it resets to 0.
                if(isStartCountNoFaceSeconds && isTurnOnDetectFace) {
                    faceDetectItem.setNoFaceMilliSeconds(latestFaceDetectItem.getNoFaceMilliSeconds());
                }
                else{
                    faceDetectItem.setNoFaceMilliSeconds(0);
                }
            }
            return faceDetectItem;
        }
        else{
            return null;
        }
    }

    /**
     * The has-face counterpart of createNoFaceItem. It also stores landmark positions when an ML
     * Kit Face is given, and returns null while detection is stopped.
     */
    private FaceDetectItem createHasFaceItem(Face face){
        if(isStartDetect) {
            FaceDetectItem faceDetectItem = new FaceDetectItem();
            faceDetectItem.setPublishTimestamp(System.currentTimeMillis()); //防呆

            faceDetectItem.setLatestHasFaceTimestamp(faceDetectItem.getPublishTimestamp());

            faceDetectItem.setHasFace(true);

            // The last no-face timestamp is carried forward, which lets checkFaceInfo tell a
            // first-ever loss from a later one.
            if(latestFaceDetectItem != null){
                faceDetectItem.setLatestNoFaceTimestamp(latestFaceDetectItem.getLatestNoFaceTimestamp());

                if(isStartCountNoFaceSeconds && isTurnOnDetectFace) {
                    faceDetectItem.setNoFaceMilliSeconds(latestFaceDetectItem.getNoFaceMilliSeconds());
                }
                else{
                    faceDetectItem.setNoFaceMilliSeconds(0);
                }
            }

            // Agora results pass null for face, so no landmark positions are stored for them.
            if(face != null)
                faceContourProcess(face, faceDetectItem);
            return faceDetectItem;
        }
        else{
            return null;
        }
    }

    /**
     * The frame size is not used: local frames get rotation 0 and remote frames get 270.
     */
    private int getRotation(int localVideoWidth, int localVideoHeight, boolean isLocal)
    {
        if(isLocal) {
            return 0;
        }
        else{
            return 270;
        }
    }

    //臉部結構處理

    private void faceContourProcess(Face face, FaceDetectItem faceDetectItem){
        // Stores the mouth-bottom and nose-base positions on the item. These landmarks are
        // available because both detector options use LANDMARK_MODE_ALL.
        Log.v(TAG, "口罩模式: faceContourProcess");
        Rect bounds = face.getBoundingBox();
        float rotY = face.getHeadEulerAngleY();  // Head is rotated to the right rotY degrees
        float rotZ = face.getHeadEulerAngleZ();  // Head is tilted sideways rotZ degrees

        // If landmark detection was enabled (mouth, ears, eyes, cheeks, and
        // nose available):
        FaceLandmark mouthBottom = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);
        FaceLandmark noseBase = face.getLandmark(FaceLandmark.NOSE_BASE);

        // Positions are saved only when both landmarks are found; if either is missing, neither is
        // stored.
        if (mouthBottom != null && noseBase != null) {
            PointF mouthBottomPos = mouthBottom.getPosition();
            PointF noseBasePos = noseBase.getPosition();

            //存這兩樣東西
            faceDetectItem.setBottomMouthPos(mouthBottomPos);
            faceDetectItem.setNoseBasePos(noseBasePos);

            Log.v(TAG, "口罩模式 mouthBottomPos x:" + mouthBottomPos.x + " y:" + mouthBottomPos.y);
            Log.v(TAG, "口罩模式 noseBasePos x:" + noseBasePos.x + " y:" + noseBasePos.y);
        }

        // If classification was enabled:
        if (face.getSmilingProbability() != null) {
            float smileProb = face.getSmilingProbability();
        }
        if (face.getRightEyeOpenProbability() != null) {
            float rightEyeOpenProb = face.getRightEyeOpenProbability();
        }

        // If face tracking was enabled:
        if (face.getTrackingId() != null) {
            int id = face.getTrackingId();
        }
    }


    /**
     * Prints the exception and records it in Crashlytics as a non-fatal report.
     */
    private void logException(Exception ex){
        ex.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    /**
     * Plain assignment with no no-face math, no transition type and no cei update. stopDetect uses
     * it to clear the stored item.
     */
    public void setLatestDetectItem(FaceDetectItem faceDetectItem) {
        this.latestFaceDetectItem = faceDetectItem;
    }

    /**
     * Accepts an item built outside this class's own detection. It forwards the item to the call
     * UI helper when one exists, then stores it through the same bookkeeping as local results.
     */
    public void setFdiProcess(FaceDetectItem faceDetectItem) {
        Log.v(TAG, "setFdiProcess");
        if(this.act.callUIHelper != null) {
            this.act.callUIHelper.didReceiveFaceDetectInfo(faceDetectItem);
        }

        // isStartDetect is not checked on this path. On the calling side, the no-face math takes
        // the item's own reported time.
        setLatestFaceDetectItem(faceDetectItem);
    }


}
