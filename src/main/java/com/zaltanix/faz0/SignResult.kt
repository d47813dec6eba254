package com.zaltanix.faz0

/**
 * Bir karenin tanıma sonucu.
 * [frameLabel] bu karenin aday etiketi (el yoksa null), [confidence] o etiketin olasılığı
 * (0..1), [confirmed] art arda kabul edilerek kesinleşen kelime ([NO_SIGN] = yok).
 */
data class SignResult(
    val reason: RejectReason,
    val frameLabel: String?,
    val confidence: Float,
    val confirmed: String,
)
