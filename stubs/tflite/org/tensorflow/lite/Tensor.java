// Stand-in for the TFLite runtime (its native library is served for Android only): a tensor's shape.
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
