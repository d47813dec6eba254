// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Gives the Bitmap behind an MPImage (used by the hand landmarker stand-in). */
public final class BitmapExtractor {
    private BitmapExtractor() {}

    public static Bitmap extract(MPImage image) {
        return image.bitmap;
    }
}
