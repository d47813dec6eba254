/*
 * Holds one status report from the glasses board and builds it from a JSON string with parse. The
 * JSON keys differ from the property names, so parse does the mapping, and isAccessPoint is
 * derived from mode.
 */
package com.zaltanix.faz0

import org.json.JSONObject

/** Gözlük tahtasının bildirdiği durum bilgisi. */
data class GlassesStatus(
    val ip: String,
    val mode: String,
    val ssid: String,
    val rssi: Int,
    val heap: Long,
    val camera: Boolean,
    val oledCount: Int,
    val cameraFps: Double,
    val uptimeSeconds: Long,
    val version: String,
) {
    /** Mod "ap" ise tahta erişim noktası olarak çalışıyor. */
    val isAccessPoint: Boolean
        get() = mode.equals("ap", ignoreCase = true)

    companion object {
        /**
         * Durum JSON'unu ayrıştırır. Eksik alanlar varsayılan değerlere düşer.
         */
        fun parse(json: String): GlassesStatus {
            // A malformed string makes this constructor throw JSONException; once it parses, the
            // opt calls below never fail for missing or wrongly typed fields and use the given
            // default instead, for example 0 for rssi.
            val obj = JSONObject(json)
            return GlassesStatus(
                ip = obj.optString("ip", "?"),
                mode = obj.optString("mod", "?"),
                ssid = obj.optString("ssid", "?"),
                rssi = obj.optInt("rssi", 0),
                heap = obj.optLong("heap", 0),
                camera = obj.optBoolean("kamera", false),
                oledCount = obj.optInt("oled", 0),
                cameraFps = obj.optDouble("kamera_fps", 0.0),
                uptimeSeconds = obj.optLong("calisma_s", 0),
                version = obj.optString("surum", "?"),
            )
        }
    }
}
