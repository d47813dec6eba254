// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.tasks.components.containers;

/** A line between two landmark indices. */
public final class Connection {
    private final int start, end;

    public Connection(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }
}
