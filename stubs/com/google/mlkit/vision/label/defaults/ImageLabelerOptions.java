// Stand-in for ML Kit's default image-labeler options (not the vendor's library): the default
// options object only; no image labeler exists here.
package com.google.mlkit.vision.label.defaults;

public class ImageLabelerOptions {

    public static final ImageLabelerOptions DEFAULT_OPTIONS = new ImageLabelerOptions();

    private ImageLabelerOptions() {}
}
