// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** An image handed to a task; here always backed by a Bitmap. */
public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
