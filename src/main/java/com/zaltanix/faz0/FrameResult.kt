package com.zaltanix.faz0

import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult

/**
 * Tek bir analiz edilmis frame'in disariya verilen paketi.
 * `timestampMs` dahil her sey `result` icinde.
 */
class FrameResult(
    val result: HandLandmarkerResult,
    val inputWidth: Int,
    val inputHeight: Int,
    /** Input bitmap'inin yatay ayna durumu. */
    val inputMirrored: Boolean,
    /** MediaPipe'in ham handedness cikti string'leri. */
    val rawHandedness: List<String>,
    /** Fiziksel el tarafi. */
    val physicalHandedness: List<String>,
    /** MediaPipe'in el basina puani. */
    val scores: List<Float>
)
