// Stand-in for ML Kit's FaceDetection entry point (not the vendor's library): a plain stand-in;
// see FaceDetector.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
