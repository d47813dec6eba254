// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.tasks.components.containers;

public final class Category {
    private final float score;
    private final String categoryName;

    public Category(float score, String categoryName) {
        this.score = score;
        this.categoryName = categoryName;
    }

    public float score() {
        return score;
    }

    public String categoryName() {
        return categoryName;
    }
}
