// Stand-in for ML Kit's InputImage (not the vendor's library): holds the frame and its shape.
// There is no detector model here (see FaceDetector), so nothing reads the pixels.
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {

    public static final int IMAGE_FORMAT_YV12 = 842094169;

    final Object pixels;
    final int width;
    final int height;
    final int rotationDegrees;
    final int format;

    private InputImage(Object pixels, int width, int height, int rotationDegrees, int format) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        return new InputImage(buffer, width, height, rotationDegrees, format);
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        return new InputImage(bytes, width, height, rotationDegrees, format);
    }
}
