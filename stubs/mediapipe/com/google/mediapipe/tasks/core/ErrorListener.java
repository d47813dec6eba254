// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
