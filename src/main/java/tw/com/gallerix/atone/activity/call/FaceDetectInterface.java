/*
 * Callbacks passed to FaceDetectController for results with and without a face.
 */
package tw.com.gallerix.atone.activity.call;

public interface FaceDetectInterface {
    void withFaceUIProcess(FaceDetectItem faceDetectItem);
    void withoutFaceUIProcess(FaceDetectItem faceDetectItem);

}
