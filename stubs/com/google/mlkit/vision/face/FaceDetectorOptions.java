// Stand-in for ML Kit's FaceDetectorOptions (not the vendor's library): holds what the caller
// set; the FaceDetector stand-in has no model to apply them to.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;

    /**
     * Unset fields stay 0; ML Kit defaults to fast mode, no landmarks and a minimum face size of
     * 0.1.
     */
    int performanceMode;
    int landmarkMode;
    float minFaceSize;

    private FaceDetectorOptions() {}

    public static class Builder {

        private final FaceDetectorOptions options = new FaceDetectorOptions();

        public Builder() {}

        public Builder setPerformanceMode(int performanceMode) {
            options.performanceMode = performanceMode;
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            options.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            options.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return options;
        }
    }
}
