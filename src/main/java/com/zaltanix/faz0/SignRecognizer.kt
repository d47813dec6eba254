package com.zaltanix.faz0

import kotlin.math.sqrt

/**
 * Kare kare işaret tanıma: ilk elin özniteliklerini eğitim kuralıyla çıkarır, sınıflandırır,
 * güven ve merkeze uzaklık eşiklerine göre kabul ya da ret eder. Aynı etiket
 * [ModelMeta.stableFrames] kare art arda kabul edilince kelime kesinleşir.
 *
 * Ret edilen kare diziyi bozar ama kesinleşen kelimeyi silmez; el kaybolunca kelime de
 * [NO_SIGN]'a döner (Algilama'da EL YOK kelimeden önce gelir).
 */
class SignRecognizer(private val classifier: SignClassifier) {

    val meta: ModelMeta get() = classifier.meta

    /** Merkeze uzaklık eşiği; üstündeki kare MESAFE_UZAK ile ret edilir. */
    @Volatile var rejectDistance: Float = classifier.meta.rejectDistance

    private val xs = FloatArray(LANDMARK_COUNT)
    private val ys = FloatArray(LANDMARK_COUNT)
    private val features = FloatArray(classifier.meta.featureDim)

    private var runLabel: String? = null
    private var runLength = 0
    private var confirmed = NO_SIGN

    @Synchronized
    fun process(frame: FrameResult): SignResult {
        val hand = frame.result.landmarks().firstOrNull()
        if (hand == null || hand.size != LANDMARK_COUNT) {
            breakRun()
            confirmed = NO_SIGN
            return SignResult(RejectReason.EL_YOK, null, 0f, confirmed)
        }

        // Training input was not mirrored: a mirrored frame is flipped back, and MediaPipe's label,
        // which flips with the image, is swapped back with it.
        val flip = frame.inputMirrored != SignFeatures.TRAINING_INPUT_MIRRORED
        for (i in 0 until LANDMARK_COUNT) {
            xs[i] = if (flip) 1f - hand[i].x() else hand[i].x()
            ys[i] = hand[i].y()
        }
        val raw = frame.rawHandedness.getOrElse(0) { "" }
        val mirror = SignFeatures.shouldMirror(if (flip) correctedHandedness(raw, false) else raw)
        SignFeatures.build(xs, ys, mirror, features)

        val probs = classifier.classify(features)
        var best = 0
        for (i in probs.indices) if (probs[i] > probs[best]) best = i
        val label = meta.labels[best]
        val confidence = probs[best]

        val reason = when {
            confidence < meta.minConfidence -> RejectReason.GUVEN_DUSUK
            distance(meta.centroids[best]) > rejectDistance -> RejectReason.MESAFE_UZAK
            else -> RejectReason.KABUL
        }
        if (reason != RejectReason.KABUL) {
            breakRun()
        } else {
            if (label == runLabel) runLength++ else { runLabel = label; runLength = 1 }
            if (runLength >= meta.stableFrames) confirmed = label
        }
        return SignResult(reason, label, confidence, confirmed)
    }

    /** Diziyi ve kesinleşen kelimeyi unutur. */
    @Synchronized
    fun reset() {
        breakRun()
        confirmed = NO_SIGN
    }

    private fun breakRun() {
        runLabel = null
        runLength = 0
    }

    /** Şekil özniteliklerinin (ilk shapeDim) merkeze Öklid uzaklığı. */
    private fun distance(centroid: FloatArray): Float {
        var sum = 0.0
        for (i in centroid.indices) {
            val d = features[i] - centroid[i]
            sum += d * d
        }
        return sqrt(sum).toFloat()
    }
}
