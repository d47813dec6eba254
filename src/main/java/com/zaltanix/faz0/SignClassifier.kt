/*
 * Wraps a TensorFlow Lite interpreter that turns a feature vector into per-class scores. create
 * reads and parses the metadata asset and memory-maps the model asset. It then checks the model's
 * input and output tensor shapes against the metadata before building the instance. classify
 * reuses one input buffer and one output buffer on every call.
 */
package com.zaltanix.faz0

import android.content.Context
import android.util.Log
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

private const val TAG = "ZaltanixFaz0"

/**
 * Isaret siniflandirici. Model ve meta veri asset'lerden yuklenir:
 *   sign_classifier.tflite + model_meta.json
 */
class SignClassifier private constructor(
  private val interpreter: Interpreter,
  val meta: ModelMeta
) {

  // Yeniden kullanilan tamponlar.
  private val input : Array<FloatArray> = Array(1) { FloatArray(meta.featureDim) }
  /**
   * Sized from the metadata, which create has already matched to the tensor shapes.
   */
  private val output: Array<FloatArray> = Array(1) { FloatArray(meta.classCount) }

  /**
   * Goruntuyu modele verir.
   * Donen dizi yeniden kullanilan bir tamponu tasir; yalnizca o anki sonucu
   * kullan (gecmisi tutulacaksa kopya al).
   */
  fun classify(features: FloatArray): FloatArray {
    // A length mismatch throws IllegalArgumentException before the shared input buffer is touched.
    require(features.size == meta.featureDim) {
      "ozellik vektoru ${features.size}, beklenen ${meta.featureDim}"
    }
    features.copyInto(input[0])
    interpreter.run(input, output)
    // The same array is returned each time, so the next call overwrites earlier results.
    return output[0]
  }

  fun close() = interpreter.close()

  companion object {
    const val MODEL_ASSET = "sign_classifier.tflite"

    /**
     * Modeli ve meta veriyi asset'ten yükler.
     * @throws IllegalStateException meta ile model uyumsuzsa
     */
    fun create(context: Context): SignClassifier {
      val json = context.assets.open(ModelMeta.ASSET_NAME)
        .bufferedReader().use { it.readText() }
      val meta  = ModelMeta.parse(json)
      val model = loadModel(context, MODEL_ASSET)
      val interp = Interpreter(model)

      // Shapes must match exactly; a different rank or length fails check with
      // IllegalStateException.
      val gir = interp.getInputTensor(0).shape()     // [1, meta.featureDim] beklenir
      val cik = interp.getOutputTensor(0).shape()    // [1, sınıf sayısı] beklenir
      check(gir.contentEquals(intArrayOf(1, meta.featureDim))) {
        "model girdisi ${gir.contentToString()}, meta feature_dim=${meta.featureDim} bekliyordu"
      }
      check(cik.contentEquals(intArrayOf(1, meta.classCount))) {
        "model ciktisi ${cik.contentToString()}, meta ${meta.classCount} etiket bekliyordu " +
        "(${meta.labels})"
      }
      Log.i(TAG,
        "Siniflandirici yuklendi: ${meta.classCount} sinif ${meta.labels}, " +
        "girdi=${gir.contentToString()} cikti=${cik.contentToString()}, " +
        "min_confidence=${meta.minConfidence} reject_distance=${meta.rejectDistance} " +
        "stable_frames=${meta.stableFrames}")
      return SignClassifier(interp, meta)
    }

    // openFd needs the asset stored uncompressed, and the mapping stays valid after use closes the
    // stream and descriptor.
    private fun loadModel(context: Context, asset: String): MappedByteBuffer =
      context.assets.openFd(asset).use { afd ->
        FileInputStream(afd.fileDescriptor).use { fis ->
          fis.channel.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
        }
      }
  }
}
