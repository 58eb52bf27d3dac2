// Stand-in for ML Kit's Face (not the vendor's library): the shape the app reads. The
// FaceDetector stand-in finds no faces, so nothing implements it here.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public interface Face {
    Rect getBoundingBox();

    float getHeadEulerAngleY();

    float getHeadEulerAngleZ();

    FaceLandmark getLandmark(int landmarkType);

    Float getSmilingProbability();

    Float getRightEyeOpenProbability();

    Integer getTrackingId();
}
