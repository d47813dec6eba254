package com.zaltanix.faz0

import android.content.SharedPreferences
import java.net.URLEncoder

/**
 * Zaltanix'un ayari, kalici olarak saklanir: cihaz adresi, goruntunun kac
 * derece cevrilecegi, ayna, boyut, JPEG kalitesi, akis portu, mDNS ve OLED duzeni.
 */
class GlassesSettings(private val prefs: SharedPreferences) {

    @Volatile var host: String = prefs.getString(KEY_HOST, DEFAULT_HOST) ?: DEFAULT_HOST
        private set
    @Volatile var rotation: Int = prefs.getInt(KEY_ROTATION, 0)
        private set
    @Volatile var mirror: Boolean = prefs.getBoolean(KEY_MIRROR, false)
        private set
    @Volatile var size: String = prefs.getString(KEY_SIZE, DEFAULT_SIZE) ?: DEFAULT_SIZE
        private set
    @Volatile var quality: Int = prefs.getInt(KEY_QUALITY, DEFAULT_QUALITY)
        private set

    /** MJPEG akisinin portu (varsayilan 81). */
    @Volatile var streamPort: Int = prefs.getInt(KEY_STREAM_PORT, DEFAULT_STREAM_PORT)
        private set

    /** zaltanix.local mDNS adiyla mi baglanilsin? */
    @Volatile var useMdns: Boolean = prefs.getBoolean(KEY_MDNS, false)
        private set

    /** OLED duzeni ([OledLayout]); kayitli deger okunamazsa PANEL. */
    @Volatile var oledLayout: OledLayout = try {
        // A missing key or a name not in OledLayout throws, and the layout falls back to PANEL.
        OledLayout.valueOf(prefs.getString(KEY_OLED_LAYOUT, "")!!)
    } catch (_: Throwable) {
        OledLayout.PANEL
    }
        private set

    /** Etkin adres — mDNS aciksa sabit ad, degilse kayitli adres. */
    fun activeHost(): String = if (useMdns) MDNS_HOST else host
    fun baseUrl(): String = "http://${activeHost()}"

    /** Akis baglantisinin tam URL'i; adresteki port yerine [streamPort] kullanilir. */
    fun streamUrl(): String = "http://${activeHost().substringBefore(':')}:$streamPort/akis"

    /** /kare ve /durum uclari. */
    fun singleFrameUrl(): String = "${baseUrl()}/kare"
    fun statusUrl(): String = "${baseUrl()}/durum"

    /** Verilen hedef ekrana kare gonderme URL'i. */
    fun screenUrl(target: Int): String = "${baseUrl()}/ekran?hedef=$target"

    /** Ipucu matrisine metin basma URL'i. */
    fun matrixTextUrl(asciiText: String): String =
        "${baseUrl()}/matris?metin=${asciiText.encodeUrl()}"

    /** Ipucu matrisinin modunu secme URL'i. */
    fun matrixModeUrl(mode: String): String =
        "${baseUrl()}/matris?mod=${mode.encodeUrl()}"

    /** Cihaza Wi-Fi ag adi ve sifresini gonderme URL'i. */
    fun wifiUrl(ssid: String, password: String): String {
        return "${baseUrl()}/wifi?ssid=${ssid.encodeUrl()}&sifre=${password.encodeUrl()}"
    }

    /** /ayar: boyut ve kalite; ayna ve cevirme cihaza hep 0 olarak gider. */
    fun settingsUrl(): String = "${baseUrl()}/ayar?boy=$size&kalite=$quality&ayna=0&cevir=0"

    /**
     * Ayari yaz. Gecersiz aci ve boyut varsayilana, kalite sinirlar icine cekilir;
     * bos adres varsayilan adrese doner.
     */
    fun save(host: String, rotation: Int, mirror: Boolean, size: String, quality: Int) {
        this.host = host.trim().ifEmpty { DEFAULT_HOST }
        // Any other angle, such as 45, becomes 0.
        this.rotation = if (rotation in ROTATIONS) rotation else 0
        this.mirror = mirror
        this.size = if (size in SIZES) size else DEFAULT_SIZE
        // For example, 5 becomes 10 and 30 becomes 20.
        this.quality = quality.coerceIn(QUALITY_MIN, QUALITY_MAX)
        // apply() writes to disk asynchronously, but the fields above are already updated for
        // readers.
        prefs.edit()
            .putString(KEY_HOST, this.host)
            .putInt(KEY_ROTATION, this.rotation)
            .putBoolean(KEY_MIRROR, this.mirror)
            .putString(KEY_SIZE, this.size)
            .putInt(KEY_QUALITY, this.quality)
            .apply()
    }

    /** Baglanti ayarlarini yaz; port 1..65535 araligina cekilir. */
    fun saveLink(streamPort: Int, useMdns: Boolean, oledLayout: OledLayout) {
        // For example, 0 becomes 1 and 70000 becomes 65535.
        this.streamPort = streamPort.coerceIn(1, 65535)
        this.useMdns = useMdns
        this.oledLayout = oledLayout
        prefs.edit()
            .putInt(KEY_STREAM_PORT, this.streamPort)
            .putBoolean(KEY_MDNS, this.useMdns)
            .putString(KEY_OLED_LAYOUT, this.oledLayout.name)
            .apply()
    }

    /**
     * Form encoding turns a space into '+' and escapes '&' and '=', so a Wi-Fi name or password
     * cannot break the query string.
     */
    private fun String.encodeUrl(): String = URLEncoder.encode(this, "UTF-8")

    companion object {
        const val DEFAULT_HOST = "192.168.4.1"
        const val DEFAULT_STREAM_PORT = 81
        const val MDNS_HOST = "zaltanix.local"
        val ROTATIONS = listOf(0, 90, 180, 270)
        val SIZES = listOf("QVGA", "HVGA", "VGA")
        const val DEFAULT_SIZE = "QVGA"
        const val DEFAULT_QUALITY = 12
        const val QUALITY_MIN = 10
        const val QUALITY_MAX = 20

        private const val KEY_HOST = "zaltanix_host"
        private const val KEY_ROTATION = "zaltanix_rotation"
        private const val KEY_MIRROR = "zaltanix_mirror"
        private const val KEY_SIZE = "zaltanix_size"
        private const val KEY_QUALITY = "zaltanix_quality"
        private const val KEY_STREAM_PORT = "zaltanix_stream_port"
        private const val KEY_MDNS = "zaltanix_mdns"
        // Changing this key makes stored layouts unreadable, so they fall back to PANEL.
        private const val KEY_OLED_LAYOUT = "zaltanix_oled_layout_v2"
    }
}
