// Stand-in for ML Kit's ImageLabel (not the vendor's library): the shape the app reads. No
// image labeler exists here, so nothing implements it.
package com.google.mlkit.vision.label;

public interface ImageLabel {
    String getText();

    float getConfidence();

    int getIndex();
}
