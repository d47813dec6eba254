// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    final String modelAssetPath;
    final Delegate delegate;

    private BaseOptions(Builder b) {
        modelAssetPath = b.modelAssetPath;
        delegate = b.delegate;
    }

    public Delegate delegate() {
        return delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) {
            modelAssetPath = path;
            return this;
        }

        public Builder setDelegate(Delegate d) {
            delegate = d;
            return this;
        }

        /**
         * Accepts a missing model path; MediaPipe throws unless exactly one model source is set.
         */
        public BaseOptions build() {
            return new BaseOptions(this);
        }
    }
}
