// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

/**
 * MediaPipe's result also has worldLandmarks(); this stub keeps only the landmarks, handedness and
 * timestamp.
 */
public final class HandLandmarkerResult {
    private final long timestampMs;
    private final List<List<NormalizedLandmark>> landmarks;
    private final List<List<Category>> handedness;

    public HandLandmarkerResult(long timestampMs, List<List<NormalizedLandmark>> landmarks,
                                List<List<Category>> handedness) {
        this.timestampMs = timestampMs;
        this.landmarks = landmarks;
        this.handedness = handedness;
    }

    public long timestampMs() {
        return timestampMs;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }

    public List<List<Category>> handedness() {
        return handedness;
    }
}
