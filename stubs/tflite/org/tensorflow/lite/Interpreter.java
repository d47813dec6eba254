// Stand-in for the TFLite runtime (its native library is served for Android only). It reads a real
// .tflite flatbuffer (schema classes from tensorflow-lite-metadata) and runs its first subgraph,
// limited to float32 FULLY_CONNECTED (activation NONE or RELU) and SOFTMAX operators.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.tensorflow.lite.schema.ActivationFunctionType;
import org.tensorflow.lite.schema.BufferT;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.FullyConnectedOptionsT;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.SoftmaxOptionsT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;
import org.tensorflow.lite.schema.TensorType;

public final class Interpreter implements AutoCloseable {
    private final ModelT model;
    private final SubGraphT graph;
    /** Each tensor's constant values (weights, bias), decoded once; null for computed tensors. */
    private final float[][] constants;
    private boolean closed;

    public Interpreter(ByteBuffer modelBuffer) {
        ByteBuffer copy = modelBuffer.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        model = ModelT.deserializeFromBinary(bytes);
        if (model.getSubgraphs().length == 0) throw new IllegalArgumentException("model has no subgraph");
        graph = model.getSubgraphs()[0];
        for (TensorT t : graph.getTensors()) {
            if (t.getType() != TensorType.FLOAT32) {
                throw new IllegalArgumentException("only float32 tensors are supported: " + t.getName());
            }
        }
        constants = new float[graph.getTensors().length][];
        for (int i = 0; i < constants.length; i++) constants[i] = constant(graph.getTensors()[i]);
        for (OperatorT op : graph.getOperators()) {
            int code = opcode(op);
            if (code != BuiltinOperator.FULLY_CONNECTED && code != BuiltinOperator.SOFTMAX) {
                throw new IllegalArgumentException("unsupported operator " + code);
            }
        }
    }

    public Tensor getInputTensor(int index) {
        // An invalid index throws ArrayIndexOutOfBoundsException here, where TFLite throws
        // IllegalArgumentException, and the returned Tensor holds only the shape.
        return new Tensor(graph.getTensors()[graph.getInputs()[index]].getShape());
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(graph.getTensors()[graph.getOutputs()[index]].getShape());
    }

    /** Runs the graph: input and output are float arrays (any nesting) of the tensors' sizes. */
    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("Interpreter is closed");
        TensorT[] tensors = graph.getTensors();
        // Operators write new arrays, so the constants themselves are never changed.
        float[][] values = constants.clone();
        int in = graph.getInputs()[0];
        values[in] = new float[size(tensors[in])];
        // Unlike TFLite, which also takes ByteBuffers and resizes an input of another shape, this
        // stub reads only float arrays and checks just the total value count.
        int read = read(input, values[in], 0);
        if (read != values[in].length) {
            throw new IllegalArgumentException("input has " + read + " values, model wants " + values[in].length);
        }
        for (OperatorT op : graph.getOperators()) {
            int[] ins = op.getInputs(), outs = op.getOutputs();
            if (opcode(op) == BuiltinOperator.FULLY_CONNECTED) {
                values[outs[0]] = fullyConnected(values[ins[0]], values[ins[1]],
                    ins.length > 2 && ins[2] >= 0 ? values[ins[2]] : null, tensors[ins[1]].getShape(),
                    ((FullyConnectedOptionsT) op.getBuiltinOptions().getValue()).getFusedActivationFunction());
            } else {
                SoftmaxOptionsT o = (SoftmaxOptionsT) op.getBuiltinOptions().getValue();
                values[outs[0]] = softmax(values[ins[0]], o == null ? 1f : o.getBeta());
            }
        }
        float[] result = values[graph.getOutputs()[0]];
        int written = write(output, result, 0);
        if (written != result.length) {
            throw new IllegalArgumentException("output has room for " + written + " values, model gives " + result.length);
        }
    }

    /**
     * Only sets a flag; nothing native is freed, unlike TFLite's close.
     */
    public void close() {
        closed = true;
    }

    private int opcode(OperatorT op) {
        OperatorCodeT c = model.getOperatorCodes()[(int) op.getOpcodeIndex()];
        return Math.max(c.getBuiltinCode(), c.getDeprecatedBuiltinCode());
    }

    private float[] constant(TensorT t) {
        BufferT[] buffers = model.getBuffers();
        int[] data = t.getBuffer() < buffers.length ? buffers[(int) t.getBuffer()].getData() : null;
        if (data == null || data.length == 0) return null;
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        float[] f = new float[bytes.length / 4];
        b.asFloatBuffer().get(f);
        return f;
    }

    private static int size(TensorT t) {
        int n = 1;
        for (int d : t.getShape()) n *= d;
        return n;
    }

    /** weights are [units, inputSize], as TFLite stores them. */
    private static float[] fullyConnected(float[] x, float[] w, float[] bias, int[] wShape, byte activation) {
        int units = wShape[0], inputSize = wShape[1];
        int batches = x.length / inputSize;
        float[] y = new float[batches * units];
        for (int n = 0; n < batches; n++) {
            for (int u = 0; u < units; u++) {
                float s = bias == null ? 0f : bias[u];
                for (int k = 0; k < inputSize; k++) s += x[n * inputSize + k] * w[u * inputSize + k];
                if (activation == ActivationFunctionType.RELU) s = Math.max(0f, s);
                else if (activation != ActivationFunctionType.NONE) {
                    throw new IllegalArgumentException("unsupported activation " + activation);
                }
                y[n * units + u] = s;
            }
        }
        return y;
    }

    private static float[] softmax(float[] x, float beta) {
        float max = Float.NEGATIVE_INFINITY;
        for (float v : x) max = Math.max(max, v);
        float[] y = new float[x.length];
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            y[i] = (float) Math.exp((x[i] - max) * beta);
            sum += y[i];
        }
        for (int i = 0; i < x.length; i++) y[i] /= (float) sum;
        return y;
    }

    private static int read(Object src, float[] dst, int at) {
        if (src instanceof float[]) {
            float[] a = (float[]) src;
            System.arraycopy(a, 0, dst, at, Math.min(a.length, Math.max(0, dst.length - at)));
            return a.length;
        }
        int n = 0;
        for (Object o : (Object[]) src) n += read(o, dst, at + n);
        return n;
    }

    private static int write(Object dst, float[] src, int at) {
        if (dst instanceof float[]) {
            float[] a = (float[]) dst;
            System.arraycopy(src, at, a, 0, Math.min(a.length, Math.max(0, src.length - at)));
            return a.length;
        }
        int n = 0;
        for (Object o : (Object[]) dst) n += write(o, src, at + n);
        return n;
    }
}
