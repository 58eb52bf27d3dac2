// Stand-in for ML Kit's InputImage (not the vendor's library). There is no detector model here
// (see FaceDetector), so nothing reads the frame and none is kept.
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {

    public static final int IMAGE_FORMAT_YV12 = 842094169;

    private InputImage() {
    }

    /**
     * Unchecked here; ML Kit rejects rotations other than 0, 90, 180 or 270.
     */
    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        return new InputImage();
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        return new InputImage();
    }
}
