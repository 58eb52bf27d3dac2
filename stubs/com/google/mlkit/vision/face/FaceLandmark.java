// Stand-in for ML Kit's FaceLandmark (not the vendor's library): the landmark codes and the
// shape the app reads. The FaceDetector stand-in finds no faces, so nothing implements it here.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public interface FaceLandmark {
    int MOUTH_BOTTOM = 0;
    int NOSE_BASE = 6;

    PointF getPosition();
}
