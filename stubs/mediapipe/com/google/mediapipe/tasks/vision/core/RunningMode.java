// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
