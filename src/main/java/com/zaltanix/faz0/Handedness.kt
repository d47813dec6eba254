package com.zaltanix.faz0

import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult

/**
 * Takes the first category of the hand's handedness list. A missing index or empty list gives "".
 */
fun rawHandednessOf(result: HandLandmarkerResult, handIndex: Int): String =
    result.handedness().getOrNull(handIndex)?.firstOrNull()?.categoryName() ?: ""

fun handednessScoreOf(result: HandLandmarkerResult, handIndex: Int): Float =
    result.handedness().getOrNull(handIndex)?.firstOrNull()?.score() ?: 0f

/**
 * Girdi aynalı değilse MediaPipe'ın "Left"/"Right" etiketini ters çevirir.
 * Aynalı girdide ve bilinmeyen etiketlerde ham etiket aynen döner.
 */
fun correctedHandedness(raw: String, inputMirrored: Boolean): String {
    // Mirrored input keeps MediaPipe's label. Only non-mirrored input is swapped.
    if (inputMirrored) return raw
    return when {
        // Matched case-insensitively by prefix, so "left" becomes "Right". Swapped labels always
        // come back capitalised.
        raw.startsWith("Left", ignoreCase = true) -> "Right"
        raw.startsWith("Right", ignoreCase = true) -> "Left"
        else -> raw
    }
}

/** Aynalanmamış girdi kuralına göre düzeltilmiş el etiketi. */
fun trainingConventionHandedness(raw: String): String =
    correctedHandedness(raw, inputMirrored = false)
