/*
 * Generates synthetic hands for the tests and for the model assets. pose places 21 landmarks from
 * a bitmask of extended fingers, jpeg paints them as coloured squares on black, and centroid turns
 * a pose into the first 42 values of SignFeatures.build. main rounds every centroid to five
 * decimals and writes the same numbers into model_meta.json and into a TFLite model. That model is
 * a fully connected layer and a softmax, which rank the classes by squared distance to their
 * centroids.
 */
package com.zaltanix.faz0

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.tensorflow.lite.schema.ActivationFunctionType
import org.tensorflow.lite.schema.BufferT
import org.tensorflow.lite.schema.BuiltinOperator
import org.tensorflow.lite.schema.BuiltinOptions
import org.tensorflow.lite.schema.BuiltinOptionsUnion
import org.tensorflow.lite.schema.FullyConnectedOptionsT
import org.tensorflow.lite.schema.ModelT
import org.tensorflow.lite.schema.OperatorCodeT
import org.tensorflow.lite.schema.OperatorT
import org.tensorflow.lite.schema.SoftmaxOptionsT
import org.tensorflow.lite.schema.SubGraphT
import org.tensorflow.lite.schema.TensorT
import org.tensorflow.lite.schema.TensorType

/**
 * Sixteen synthetic 21-point hands, one per label: LABELS[k] has the index, middle, ring and little
 * fingers extended where bit 3, 2, 1, 0 of k is set (curled otherwise), thumb always out. They are
 * drawn as marker dots for the MediaPipe stand-in (raw label "Left": blue dots), and `main` makes
 * the model assets from them: `model_meta.json` and `sign_classifier.tflite`.
 */
object SyntheticHands {
    /**
     * Frame size in pixels; landmarks are normalised by these, so tests state pixel tolerances as
     * fractions of W and H.
     */
    const val W = 320
    const val H = 240
    /**
     * Pixels per unit of the hand offsets used in pose.
     */
    private const val UNIT = 70f
    /**
     * Side in pixels of each marker square that jpeg paints.
     */
    private const val DOT = 9
    /**
     * Sharpness of the softmax: a larger value pushes the nearest centroid's probability closer to
     * 1.
     */
    private const val BETA = 6f

    /** Landmarks of pose k in image coordinates (0..1), wrist at the bottom middle. */
    fun pose(k: Int): Pair<FloatArray, FloatArray> {
        val hx = FloatArray(21)
        val hy = FloatArray(21)
        // Thumb points 1 to 4 run out to the left and up; the wrist, point 0, stays at offset (0,
        // 0).
        val thumb = listOf(-0.35f to -0.25f, -0.7f to -0.45f, -1.0f to -0.65f, -1.3f to -0.85f)
        thumb.forEachIndexed { i, (x, y) -> hx[1 + i] = x; hy[1 + i] = y }
        val fingerX = floatArrayOf(-0.45f, -0.15f, 0.15f, 0.45f)
        for (f in 0 until 4) {
            // Finger f reads bit 3−f. For k = 11 (binary 1011) the first, third and fourth fingers
            // are extended and the second is curled.
            val extended = (k shr (3 - f)) and 1 == 1
            // Negative y is up. A curled finger rises to −1.35 and folds back to −0.8, so its tip
            // ends below its base at −1.
            val ys = if (extended) floatArrayOf(-1f, -1.5f, -1.9f, -2.3f) else floatArrayOf(-1f, -1.35f, -1.15f, -0.8f)
            for (j in 0 until 4) {
                // Finger f fills landmarks 5+4f to 8+4f, so the first finger is 5 to 8 and the
                // last is 17 to 20.
                hx[5 + 4 * f + j] = fingerX[f]
                hy[5 + 4 * f + j] = ys[j]
            }
        }
        // The wrist lands at x = (160+20)/320 = 0.5625 and y = 210/240 = 0.875. An extended tip
        // lands at y = (210−161)/240 ≈ 0.204, inside the frame.
        val x = FloatArray(21) { (W / 2f + 20f + hx[it] * UNIT) / W }
        val y = FloatArray(21) { (H - 30f + hy[it] * UNIT) / H }
        return x to y
    }

    fun centroid(k: Int): FloatArray {
        val (x, y) = pose(k)
        // copyOf(42) keeps the first 42 feature values, padding with zeros if build returns fewer.
        return SignFeatures.build(x, y, mirror = false).copyOf(42)
    }

    /** A JPEG of hands drawn as marker dots (blue: raw "Left"; green: raw "Right"). */
    fun jpeg(vararg hands: Pair<FloatArray, FloatArray>, right: Boolean = false): ByteArray {
        val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.BLACK
        g.fillRect(0, 0, W, H)
        for ((x, y) in hands) {
            for (i in 0 until 21) {
                // Red rises by 12 per landmark index, from 6 for the wrist to 246 for landmark 20.
                // The other channel is blue for raw Left and green for raw Right.
                g.color = if (right) Color(12 * i + 6, 255, 0) else Color(12 * i + 6, 0, 255)
                // Each square is centred on its landmark: 9 px wide, from 4 px before the point to
                // 4 px after it.
                g.fillRect((x[i] * W).toInt() - DOT / 2, (y[i] * H).toInt() - DOT / 2, DOT, DOT)
            }
        }
        g.dispose()
        val out = ByteArrayOutputStream()
        // Takes the first JPEG writer; explicit quality 0.98 keeps compression changes to the
        // marker colours small.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = 0.98f
        }
        ImageIO.createImageOutputStream(out).use { ios ->
            writer.output = ios
            writer.write(null, IIOImage(img, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }

    /** Writes the model assets into args[0] (src/main/assets) and, with args[1], one JPEG per pose. */
    @JvmStatic
    fun main(args: Array<String>) {
        val dir = File(args[0])
        // Each value is formatted to five decimals and parsed back, so the model weights use
        // exactly the numbers in the JSON. Locale.US keeps the decimal separator a dot.
        val centroids = LABELS.indices.map { k -> centroid(k).map { "%.5f".format(Locale.US, it).toFloat() } }
        val json = buildString {
            append("{\n  \"labels\": [").append(LABELS.joinToString(", ") { "\"$it\"" }).append("],\n")
            append("  \"feature_dim\": ${SignFeatures.FEATURE_DIM},\n")
            // The thresholds are fixed here; SignRecognizerTest reads them back through meta, for
            // example stable_frames 3.
            append("  \"min_confidence\": 0.6,\n  \"reject_distance\": 0.8,\n  \"stable_frames\": 3,\n")
            append("  \"centroids\": [\n")
            append(centroids.joinToString(",\n") { c -> "    [" + c.joinToString(", ") + "]" })
            append("\n  ]\n}\n")
        }
        File(dir, ModelMeta.ASSET_NAME).writeText(json)
        File(dir, SignClassifier.MODEL_ASSET).writeBytes(model(centroids))
        // A second argument also writes one JPEG per pose, named like "05-" followed by the label.
        if (args.size > 1) {
            val frames = File(args[1]).apply { mkdirs() }
            LABELS.indices.forEach { k -> File(frames, "%02d-%s.jpg".format(k, LABELS[k])).writeBytes(jpeg(pose(k))) }
        }
    }

    /** Nearest centroid as a linear layer: logit_k = BETA * (2 c_k . x - |c_k|^2), then softmax. */
    private fun model(centroids: List<List<Float>>): ByteArray {
        val classes = centroids.size
        val dim = SignFeatures.FEATURE_DIM
        val weights = FloatArray(classes * dim)
        val bias = FloatArray(classes)
        // Since 2c·x − |c|² = |x|² − |x−c|² and |x|² is the same for every class, softmax depends
        // only on squared distance. With BETA 6, a class 0.1 closer in squared distance gets e^0.6
        // ≈ 1.82 times the probability.
        for (k in 0 until classes) {
            centroids[k].forEachIndexed { j, c -> weights[k * dim + j] = 2 * BETA * c }
            bias[k] = -BETA * centroids[k].sumOf { (it * it).toDouble() }.toFloat()
        }
        // Stores the floats little-endian as unsigned byte values. null gives the empty buffer,
        // which the three tensors without constant data point to.
        fun buffer(values: FloatArray?) = BufferT().apply {
            val bb = java.nio.ByteBuffer.allocate((values?.size ?: 0) * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            values?.forEach { bb.putFloat(it) }
            data = bb.array().map { it.toInt() and 0xFF }.toIntArray()
        }
        fun tensor(name: String, shape: IntArray, buf: Long) = TensorT().apply {
            this.name = name; this.shape = shape; type = TensorType.FLOAT32; buffer = buf
        }
        fun code(op: Int) = OperatorCodeT().apply { builtinCode = op; deprecatedBuiltinCode = op.toByte(); version = 1 }
        // Reads tensors 0, 1 and 2 (features, weights, bias) and writes tensor 3. Its opcode index
        // 0 is FULLY_CONNECTED in operatorCodes.
        val fc = OperatorT().apply {
            opcodeIndex = 0; inputs = intArrayOf(0, 1, 2); outputs = intArrayOf(3)
            builtinOptions = BuiltinOptionsUnion().apply {
                type = BuiltinOptions.FullyConnectedOptions
                value = FullyConnectedOptionsT().apply { fusedActivationFunction = ActivationFunctionType.NONE }
            }
        }
        val softmax = OperatorT().apply {
            opcodeIndex = 1; inputs = intArrayOf(3); outputs = intArrayOf(4)
            builtinOptions = BuiltinOptionsUnion().apply {
                type = BuiltinOptions.SoftmaxOptions
                // Beta stays 1 because BETA is already folded into the weights and bias.
                value = SoftmaxOptionsT().apply { beta = 1f }
            }
        }
        val graph = SubGraphT().apply {
            name = "main"
            // Tensor order matters: the operator inputs and outputs and the subgraph's input 0 and
            // output 4 refer to these positions.
            tensors = arrayOf(
                tensor("features", intArrayOf(1, dim), 0), tensor("weights", intArrayOf(classes, dim), 1),
                tensor("bias", intArrayOf(classes), 2), tensor("logits", intArrayOf(1, classes), 0),
                tensor("probabilities", intArrayOf(1, classes), 0),
            )
            inputs = intArrayOf(0); outputs = intArrayOf(4)
            operators = arrayOf(fc, softmax)
        }
        return ModelT().apply {
            version = 3
            description = "nearest-centroid sign classifier"
            operatorCodes = arrayOf(code(BuiltinOperator.FULLY_CONNECTED), code(BuiltinOperator.SOFTMAX))
            subgraphs = arrayOf(graph)
            // Buffer positions match the tensor buffer indices: 0 empty, 1 weights, 2 bias.
            buffers = arrayOf(buffer(null), buffer(weights), buffer(bias))
        }.serializeToBinary()
    }
}
