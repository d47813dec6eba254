// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.tasks.core;

public final class OutputHandler {
    private OutputHandler() {}

    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
