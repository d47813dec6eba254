// Stand-in for MediaPipe tasks-vision (not served for this JVM): only the members this app calls.
// It finds hands drawn as marker dots: landmark i of a hand is a dot whose red is 12 * i + 6;
// green 255 / blue 0 marks a hand labelled "Right", blue 255 / green 0 one labelled "Left". A hand
// is reported when all 21 dots are found, each at the mean position of its inner pixels (z = 0). There
// is no GPU on this host, so creating it with the GPU delegate fails.
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Connection;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class HandLandmarker implements AutoCloseable {
    private static final int LANDMARKS = 21;
    /** Inner pixels of a 5x5 dot; a hand's score is its smallest dot's share of that. */
    private static final float FULL_DOT = 9f;
    private static final String[] LABELS = {"Right", "Left"};

    /** The hand skeleton: thumb, four fingers and the palm. */
    public static final Set<Connection> HAND_CONNECTIONS;

    static {
        int[][] pairs = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {0, 5}, {5, 6}, {6, 7}, {7, 8},
            {5, 9}, {9, 10}, {10, 11}, {11, 12}, {9, 13}, {13, 14}, {14, 15}, {15, 16},
            {13, 17}, {0, 17}, {17, 18}, {18, 19}, {19, 20}};
        Set<Connection> set = new LinkedHashSet<>();
        for (int[] p : pairs) set.add(new Connection(p[0], p[1]));
        HAND_CONNECTIONS = Collections.unmodifiableSet(set);
    }

    private final HandLandmarkerOptions options;
    private volatile boolean closed;

    private HandLandmarker(HandLandmarkerOptions options) {
        this.options = options;
    }

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        if (options.baseOptions.delegate() == Delegate.GPU) {
            throw new IllegalStateException("GPU delegate unavailable: no GPU on this host");
        }
        return new HandLandmarker(options);
    }

    /** Finds the hands and hands the result, with the input image, to the result listener. */
    public void detectAsync(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("HandLandmarker is closed");
        if (options.runningMode != RunningMode.LIVE_STREAM) {
            throw new IllegalStateException("detectAsync needs LIVE_STREAM mode");
        }
        // Timestamps are not checked here, whereas MediaPipe throws when live-stream timestamps do
        // not increase.
        HandLandmarkerResult result;
        try {
            result = detect(BitmapExtractor.extract(image), timestampMs);
        } catch (RuntimeException e) {
            if (options.errorListener != null) options.errorListener.onError(e);
            return;
        }
        // The listener runs on the calling thread before detectAsync returns, unlike MediaPipe,
        // which delivers live-stream results from its own thread.
        if (options.resultListener != null) options.resultListener.run(result, image);
    }

    private HandLandmarkerResult detect(Bitmap bitmap, long timestampMs) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] code = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            int hand = g >= 200 && b <= 55 ? 0 : b >= 200 && g <= 55 ? 1 : -1;
            int index = Math.round((r - 6) / 12f);
            boolean dot = hand >= 0 && index >= 0 && index < LANDMARKS && Math.abs(r - (12 * index + 6)) <= 4;
            code[i] = dot ? hand * LANDMARKS + index : -1;
        }
        // Only a dot's inner pixels count: JPEG blurs colour at its edges into other dots' reds.
        long[][] sumX = new long[2][LANDMARKS], sumY = new long[2][LANDMARKS];
        int[][] count = new int[2][LANDMARKS];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x, c = code[i];
                if (c < 0 || code[i - 1] != c || code[i + 1] != c || code[i - w] != c || code[i + w] != c) continue;
                sumX[c / LANDMARKS][c % LANDMARKS] += x;
                sumY[c / LANDMARKS][c % LANDMARKS] += y;
                count[c / LANDMARKS][c % LANDMARKS]++;
            }
        }
        List<List<NormalizedLandmark>> landmarks = new ArrayList<>();
        List<List<Category>> handedness = new ArrayList<>();
        for (int hand = 0; hand < 2 && landmarks.size() < options.numHands; hand++) {
            int smallest = Integer.MAX_VALUE;
            for (int c : count[hand]) smallest = Math.min(smallest, c);
            float score = Math.min(1f, smallest / FULL_DOT);
            if (smallest == 0 || score < options.minHandDetectionConfidence) continue;
            List<NormalizedLandmark> points = new ArrayList<>(LANDMARKS);
            for (int i = 0; i < LANDMARKS; i++) {
                float x = (sumX[hand][i] / (float) count[hand][i] + 0.5f) / w;
                float y = (sumY[hand][i] / (float) count[hand][i] + 0.5f) / h;
                points.add(new NormalizedLandmark(x, y, 0f));
            }
            landmarks.add(points);
            handedness.add(List.of(new Category(score, LABELS[hand])));
        }
        return new HandLandmarkerResult(timestampMs, landmarks, handedness);
    }

    @Override
    public void close() {
        closed = true;
    }

    public static final class HandLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final int numHands;
        final float minHandDetectionConfidence;
        final OutputHandler.ResultListener<HandLandmarkerResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private HandLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            runningMode = b.runningMode;
            numHands = b.numHands;
            minHandDetectionConfidence = b.minHandDetectionConfidence;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions = BaseOptions.builder().build();
            private RunningMode runningMode = RunningMode.IMAGE;
            private int numHands = 1;
            private float minHandDetectionConfidence = 0.5f;
            private OutputHandler.ResultListener<HandLandmarkerResult, MPImage> resultListener;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions value) {
                baseOptions = value;
                return this;
            }

            public Builder setRunningMode(RunningMode value) {
                runningMode = value;
                return this;
            }

            public Builder setNumHands(int value) {
                numHands = value;
                return this;
            }

            public Builder setMinHandDetectionConfidence(float value) {
                minHandDetectionConfidence = value;
                return this;
            }

            /** Accepted; the dots need no presence score. */
            public Builder setMinHandPresenceConfidence(float value) {
                return this;
            }

            /** Accepted; every frame is detected afresh, nothing is tracked. */
            public Builder setMinTrackingConfidence(float value) {
                return this;
            }

            public Builder setResultListener(
                    OutputHandler.ResultListener<HandLandmarkerResult, MPImage> value) {
                resultListener = value;
                return this;
            }

            public Builder setErrorListener(ErrorListener value) {
                errorListener = value;
                return this;
            }

            /**
             * Builds LIVE_STREAM options without a result listener, and other modes with one;
             * MediaPipe's build throws in both cases.
             */
            public HandLandmarkerOptions build() {
                return new HandLandmarkerOptions(this);
            }
        }
    }
}
