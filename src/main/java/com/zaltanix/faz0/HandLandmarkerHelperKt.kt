@file:JvmName("HandLandmarkerHelperKt")

package com.zaltanix.faz0

/**
 * Loaded by MediaPipe from the app's assets.
 */
internal const val MODEL_ASSET = "hand_landmarker.task"

/** GPU'dan CPU'ya düşüşü loglarda işaretler. */
const val DELEGATE_FALLBACK_MARKER = "DELEGATE_FALLBACK"

// El algılama ayarları:
const val MAX_NUM_HANDS = 2
/**
 * Thresholds on MediaPipe's 0–1 confidence scale.
 */
const val MIN_HAND_DETECTION_CONFIDENCE = 0.5f
const val MIN_HAND_PRESENCE_CONFIDENCE = 0.5f
const val MIN_TRACKING_CONFIDENCE = 0.5f
