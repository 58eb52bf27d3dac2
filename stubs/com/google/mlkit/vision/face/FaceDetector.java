// Stand-in for ML Kit's FaceDetector (not the vendor's library): a plain stand-in. There is no
// detector model here, so process() answers with a completed Task holding an empty list (no
// faces found); close() has nothing to release.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return Task.forResult(new ArrayList<Face>());
    }

    public void close() {}
}
