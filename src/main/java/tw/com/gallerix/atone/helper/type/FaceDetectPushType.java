/*
 * Full-word names for face detection push messages. SilentActionType has fields with the same five
 * names, whose values are short codes.
 */
package tw.com.gallerix.atone.helper.type;

public class FaceDetectPushType {
    public static String faceDetectInfo = "faceDetectInfo";
    public static String faceDetectControl = "faceDetectControl";
    public static String faceDetectControlResponse = "faceDetectControlResponse";
    public static String faceDetectSyncRequest = "faceDetectSyncRequest";
    public static String faceDetectSyncResponse = "faceDetectSyncResponse";
}
