/*
 * Turns 21 landmark x and y coordinates into the classifier's feature vector. Positions are
 * centred on their mean and divided by their root-mean-square spread, then the centre and scale
 * themselves are appended. shouldMirror decides whether x is flipped first. build writes into out,
 * which a caller can pass in to reuse one buffer.
 */
package com.zaltanix.faz0

import kotlin.math.sqrt

/**
 * Builds the 45-dimensional feature vector from 21 hand landmarks:
 * normalized x (21), normalized y (21), then center x, center y and scale.
 */
object SignFeatures {
    const val FEATURE_DIM = 45
    const val TRAILING_COUNT = 3
    // The training input was not mirrored.
    const val TRAINING_INPUT_MIRRORED = false
    private const val SCALE_EPSILON = 1e-9

    /**
     * True when correctedHandedness, given TRAINING_INPUT_MIRRORED, returns a label starting with
     * Left in any letter case.
     */
    fun shouldMirror(rawHandedness: String): Boolean =
        correctedHandedness(rawHandedness, TRAINING_INPUT_MIRRORED)
            .startsWith("Left", ignoreCase = true)

    fun build(
        x: FloatArray,
        y: FloatArray,
        mirror: Boolean,
        out: FloatArray = FloatArray(FEATURE_DIM)
    ): FloatArray {
        require(x.size == LANDMARK_COUNT && y.size == LANDMARK_COUNT) { "landmark sayisi ${x.size}/${y.size}, beklenen 21" }
        require(out.size == FEATURE_DIM) { "cikti tamponu ${out.size}, beklenen $FEATURE_DIM" }

        // Mirroring flips x within the normalized range; for example, 0.3 becomes 0.7.
        fun keptX(i: Int): Double = if (mirror) 1.0 - x[i] else x[i].toDouble()

        var centerX = 0.0
        var centerY = 0.0
        for (i in 0 until LANDMARK_COUNT) {
            centerX += keptX(i)
            centerY += y[i]
        }
        centerX /= LANDMARK_COUNT
        centerY /= LANDMARK_COUNT

        var squaredDistance = 0.0
        for (i in 0 until LANDMARK_COUNT) {
            val dx = keptX(i) - centerX
            val dy = y[i].toDouble() - centerY
            squaredDistance += dx * dx + dy * dy
        }
        // The epsilon keeps the division finite: if all 21 points coincide, scale is 1e-9 and
        // every normalized coordinate is 0.
        val scale = sqrt(squaredDistance / LANDMARK_COUNT) + SCALE_EPSILON
        for (i in 0 until LANDMARK_COUNT) {
            out[i] = ((keptX(i) - centerX) / scale).toFloat()
            out[LANDMARK_COUNT + i] = ((y[i].toDouble() - centerY) / scale).toFloat()
        }
        out[42] = centerX.toFloat()
        out[43] = centerY.toFloat()
        out[44] = scale.toFloat()
        return out
    }
}
