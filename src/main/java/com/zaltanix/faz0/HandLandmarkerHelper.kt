/*
 * Runs MediaPipe hand landmark detection on a live stream of bitmaps and reports each frame's
 * landmarks, with corrected handedness, through callbacks. setup and restart queue construction on
 * the executor. detect submits frames from the caller's thread, and the result listener turns
 * results into FrameResult using the Handedness functions. A generation counter ties each listener
 * to the landmarker that created it, and gpuUnavailable records a GPU failure so later rebuilds
 * use the CPU.
 */
package com.zaltanix.faz0

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import java.util.concurrent.ExecutorService

internal const val MODEL_ASSET = "hand_landmarker.task"

/** GPU'dan CPU'ya düşüşü loglarda işaretler. */
const val DELEGATE_FALLBACK_MARKER = "DELEGATE_FALLBACK"

// El algılama ayarları:
const val MAX_NUM_HANDS = 2
/**
 * Thresholds between 0 and 1 passed unchanged into the detector options; raising them drops
 * lower-confidence hands.
 */
const val MIN_HAND_DETECTION_CONFIDENCE = 0.5f
const val MIN_HAND_PRESENCE_CONFIDENCE = 0.5f
const val MIN_TRACKING_CONFIDENCE = 0.5f

/**
 * MediaPipe HandLandmarker'ın ince sarmalayıcısı (LIVE_STREAM modu).
 *
 * Kurulum ve kapatma iç yürütücüde yapılır. GPU kurulumu başarısız olursa
 * CPU'ya düşer ve bunu [DELEGATE_FALLBACK_MARKER] işaretiyle loglar.
 */
class HandLandmarkerHelper(
    private val context: Context,
    private val executor: ExecutorService,
    private val onResult: (FrameResult) -> Unit,
    private val onDelegateChanged: (String) -> Unit,
    private val onSetupFailed: (String) -> Unit,
) {
    private companion object {
        const val TAG = "ZaltanixFaz0"
    }

    /**
     * Assigned only on the executor thread; it is null before setup finishes, after close, and
     * during a rebuild, and in each case detect returns false.
     */
    private var landmarker: HandLandmarker? = null
    /**
     * Incremented by each setupBlocking call, so the first landmarker gets generation 1.
     */
    private var generation = 0
    /**
     * Copy of the newest generation, read by result listeners on MediaPipe threads.
     */
    @Volatile private var currentGeneration = 0
    /**
     * "GPU" or "CPU", or "-" when no landmarker could be built.
     */
    @Volatile var activeDelegate: String = "-"
        private set
    /**
     * Never reset once true, so every later setup or restart builds on the CPU.
     */
    @Volatile private var gpuUnavailable = false
    /**
     * MIN_VALUE lets the first frame through with its own timestamp.
     */
    private var lastTimestampMs = Long.MIN_VALUE

    /**
     * Son detect() çağrısındaki aynalama bilgisi; sonuç dinleyicisi el
     * etiketlerini düzeltirken bunu kullanır.
     */
    @Volatile private var lastInputMirrored = true

    /** İlk kurulum. */
    fun setup() {
        executor.execute { setupBlocking(preferGpu = !gpuUnavailable) }
    }

    /** Landmarker'ı yeniden kurar. */
    fun restart() {
        // Does the same work as setup, because setupBlocking closes any existing landmarker before
        // it builds a new one.
        executor.execute { setupBlocking(preferGpu = !gpuUnavailable) }
    }

    /** Yalnızca executor thread'inden çağrılır. */
    private fun setupBlocking(preferGpu: Boolean) {
        landmarker?.close()
        landmarker = null
        // The new generation is published before the build, so late results from the closed
        // landmarker already fail the gen check in their listener.
        val gen = ++generation
        currentGeneration = gen
        val delegate = if (preferGpu) Delegate.GPU else Delegate.CPU
        val delegateName = if (preferGpu) "GPU" else "CPU"
        try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath(MODEL_ASSET)
                .setDelegate(delegate)
                .build()
            val options = HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setNumHands(MAX_NUM_HANDS)
                .setMinHandDetectionConfidence(MIN_HAND_DETECTION_CONFIDENCE)
                .setMinHandPresenceConfidence(MIN_HAND_PRESENCE_CONFIDENCE)
                .setMinTrackingConfidence(MIN_TRACKING_CONFIDENCE)
                // Eski kuşak landmarker'lardan gelen sonuçlar yok sayılır.
                .setResultListener { result, input ->
                    if (gen != currentGeneration) return@setResultListener
                    // Mirroring is read from the latest detect call at delivery time; no value is
                    // stored per frame.
                    onResult(
                        buildFrame(
                            result, input.width, input.height,
                            inputMirrored = lastInputMirrored,
                        )
                    )
                }
                .setErrorListener { error ->
                    Log.e(TAG, "HandLandmarker calisma ani hatasi", error)
                    // A runtime error only causes a rebuild while the GPU is active.
                    demoteToCpuIfNeeded("calisma ani hatasi: ${error.message}")
                }
                .build()
            landmarker = HandLandmarker.createFromOptions(context, options)
            // Reset so the new instance accepts the next timestamp as given, even if it is lower
            // than one sent to the old instance.
            lastTimestampMs = Long.MIN_VALUE
            activeDelegate = delegateName
            Log.i(TAG, "HandLandmarker kuruldu, delegate=$delegateName, kusak=$gen")
            onDelegateChanged(delegateName)
        } catch (e: Throwable) {
            // GPU kurulamazsa bir kez CPU ile denenir; CPU da olmazsa hata bildirilir.
            if (preferGpu) {
                Log.w(TAG, "$DELEGATE_FALLBACK_MARKER: GPU -> CPU (kurulum hatasi: ${e.message})", e)
                gpuUnavailable = true
                // The recursion goes at most one level deep, because the retry passes preferGpu =
                // false.
                setupBlocking(preferGpu = false)
            } else {
                Log.e(TAG, "HandLandmarker CPU ile de kurulamadi", e)
                activeDelegate = "-"
                // The exception class name is reported when there is no message.
                onSetupFailed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun buildFrame(
        result: HandLandmarkerResult,
        width: Int,
        height: Int,
        inputMirrored: Boolean,
    ): FrameResult {
        // There is one entry per detected hand, and handedness is read at the same index i.
        val handCount = result.landmarks().size
        val rawHandednesses = ArrayList<String>(handCount)
        val handednesses = ArrayList<String>(handCount)
        val handednessScores = ArrayList<Float>(handCount)
        for (i in 0 until handCount) {
            val rawLabel = rawHandednessOf(result, i)
            rawHandednesses.add(rawLabel)
            // For unmirrored input, raw "Left" becomes "Right"; for mirrored input, "Left" is
            // kept.
            handednesses.add(correctedHandedness(rawLabel, inputMirrored))
            handednessScores.add(handednessScoreOf(result, i))
        }
        return FrameResult(
            result = result,
            inputWidth = width,
            inputHeight = height,
            inputMirrored = inputMirrored,
            rawHandedness = rawHandednesses,
            physicalHandedness = handednesses,
            scores = handednessScores,
        )
    }

    private fun demoteToCpuIfNeeded(reason: String) {
        // Only the first error while on the GPU acts here, so errors on the CPU never cause a
        // rebuild loop.
        if (gpuUnavailable || activeDelegate != "GPU") return
        gpuUnavailable = true
        Log.w(TAG, "$DELEGATE_FALLBACK_MARKER: GPU -> CPU ($reason)")
        // CPU ile yeniden kurulum dinleyici içinden değil, iç yürütücüde yapılır.
        executor.execute { setupBlocking(preferGpu = false) }
    }

    /**
     * Kareyi asenkron algılamaya gönderir. [inputMirrored] girdinin aynalı olup
     * olmadığını bildirir; zaman damgası kesin artan tutulur. Kare
     * gönderilebildiyse true döner.
     */
    fun detect(bitmap: Bitmap, timestampMs: Long, inputMirrored: Boolean): Boolean {
        val lm = landmarker ?: return false
        lastInputMirrored = inputMirrored
        // With lastTimestampMs 100, a frame at 100 is sent as 101 and a frame at 150 is sent as
        // 150, keeping the values strictly increasing as LIVE_STREAM mode requires.
        val ts = if (timestampMs <= lastTimestampMs) lastTimestampMs + 1 else timestampMs
        lastTimestampMs = ts
        return try {
            // The result arrives later through the listener set in setupBlocking.
            lm.detectAsync(BitmapImageBuilder(bitmap).build(), ts)
            true
        } catch (e: Throwable) {
            Log.e(TAG, "detectAsync basarisiz", e)
            false
        }
    }

    fun close() {
        executor.execute {
            // Kapatılan instance'tan gelecek geç sonuçlar yok sayılsın.
            currentGeneration = -1
            landmarker?.close()
            landmarker = null
        }
    }
}
