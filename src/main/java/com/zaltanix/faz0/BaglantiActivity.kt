/*
 * Provides the screen where the glasses settings are edited, saved and tested against the board.
 * onCreate loads GlassesSettings from the shared preferences, fills the fields from it and wires
 * four buttons. Each button that talks to the board builds its URL from settings on the main
 * thread, runs the network call on one background thread and posts the result back with
 * runOnUiThread. The connection test and the screen test both save first, so the board sees the
 * values just typed. The GlassesScreen and the executor are released in onDestroy.
 */
package com.zaltanix.faz0

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zaltanix.faz0.databinding.ActivityBaglantiBinding
import java.util.Locale
import java.util.concurrent.Executors

private const val TAG = "ZaltanixFaz0"

/**
 * Gözlük ayarları + bağlantı testi ekranı.
 */
class BaglantiActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBaglantiBinding
    private lateinit var settings: GlassesSettings
    private lateinit var screen: GlassesScreen

    /** Ağ işleri burada döner; ana iş parçacığı ağ beklemekle kasılmasın. */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBaglantiBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarPadding()

        settings = GlassesSettings(
            getSharedPreferences(MenuActivity.PREFS_NAME, MODE_PRIVATE)
        )
        screen = GlassesScreen(settings) { }

        alanlariDoldur()

        binding.testButton.setOnClickListener { baglantiyiDene() }
        binding.screenTestButton.setOnClickListener { ekranTesti() }
        binding.wifiSendButton.setOnClickListener { wifiGonder() }
        binding.saveButton.setOnClickListener { kaydet() }
    }

    override fun onDestroy() {
        super.onDestroy()
        screen.close()
        // shutdown lets jobs already queued finish but rejects new ones, so a save submitted just
        // before leaving still gets sent.
        executor.shutdown()
    }

    /** Kayıtlı ayarları alanlara yazar. */
    private fun alanlariDoldur() {
        binding.hostInput.setText(settings.host)
        binding.mdnsCheck.isChecked = settings.useMdns
        binding.streamPortInput.setText(settings.streamPort.toString())
        binding.mirrorCheck.isChecked = settings.mirror

        binding.rotationSpinner.adapter = spinnerAdapter(
            GlassesSettings.ROTATIONS.map { getString(R.string.glasses_rotation_format, it) }
        )
        // indexOf returns -1 for a stored value that is not in the list; coerceAtLeast turns that
        // into 0, so the first entry is shown instead of failing.
        binding.rotationSpinner.setSelection(
            GlassesSettings.ROTATIONS.indexOf(settings.rotation).coerceAtLeast(0)
        )
        binding.sizeSpinner.adapter = spinnerAdapter(GlassesSettings.SIZES)
        binding.sizeSpinner.setSelection(
            GlassesSettings.SIZES.indexOf(settings.size).coerceAtLeast(0)
        )

        // SeekBar 0..10; kalite 10..20.
        binding.qualitySlider.max = 10
        // The stored quality is shifted into the bar's range: with QUALITY_MIN at 10, a quality of
        // 15 puts the bar at 5.
        binding.qualitySlider.progress = settings.quality - GlassesSettings.QUALITY_MIN
        kaliteYaz(settings.quality)
        binding.qualitySlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label follows every change, including ones set in code, but the value is
                // only stored when kaydet reads the bar's progress.
                kaliteYaz(progress + GlassesSettings.QUALITY_MIN)
            }

            override fun onStartTrackingTouch(bar: SeekBar) = Unit

            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })

        // Exactly one radio button is checked per layout, and kaydet reads them back in the same
        // order.
        when (settings.oledLayout) {
            OledLayout.AYRIK -> binding.oledAyrik.isChecked = true
            OledLayout.AYNI -> binding.oledAyni.isChecked = true
            OledLayout.PANEL -> binding.oledPanel.isChecked = true
        }
    }

    private fun kaliteYaz(deger: Int) {
        // Locale.US keeps the number in ASCII digits whatever the device language is.
        binding.qualityLabel.text =
            String.format(Locale.US, "%s: %d", getString(R.string.glasses_quality), deger)
    }

    private fun spinnerAdapter(items: List<String>): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /** Alanları kaydeder ve ayarları karta da gönderir. */
    private fun kaydet() {
        // The spinner positions index the same lists that built the adapters, so the position maps
        // straight back to the stored value.
        settings.save(
            host = binding.hostInput.text.toString(),
            rotation = GlassesSettings.ROTATIONS[binding.rotationSpinner.selectedItemPosition],
            mirror = binding.mirrorCheck.isChecked,
            size = GlassesSettings.SIZES[binding.sizeSpinner.selectedItemPosition],
            quality = binding.qualitySlider.progress + GlassesSettings.QUALITY_MIN
        )
        // A port field that does not parse, such as an empty one or "80a", falls back to
        // DEFAULT_STREAM_PORT instead of failing.
        settings.saveLink(
            streamPort = binding.streamPortInput.text.toString().toIntOrNull()
                ?: GlassesSettings.DEFAULT_STREAM_PORT,
            useMdns = binding.mdnsCheck.isChecked,
            oledLayout = when {
                // If no radio button is checked, PANEL is chosen.
                binding.oledAyrik.isChecked -> OledLayout.AYRIK
                binding.oledAyni.isChecked -> OledLayout.AYNI
                else -> OledLayout.PANEL
            }
        )
        // Reloads the fields from settings, so they show what settings now hold, for example the
        // fallback port after a bad entry.
        alanlariDoldur()
        Toast.makeText(this, R.string.glasses_saved, Toast.LENGTH_SHORT).show()

        // Ayarı arka planda karta uygula.
        val url = settings.settingsUrl()
        // The URL is taken before the job is queued, so the job sends this save's values. A
        // failure is only logged and the user is not told.
        executor.execute {
            try {
                val yanit = GlassesHttp.applySettings(url)
                Log.i(TAG, "Kart ayari uygulandi: $yanit")
            } catch (e: Exception) {
                Log.w(TAG, "Kart ayari gonderilemedi", e)
            }
        }
    }

    // --- Bağlantı testi ---------------------------------------------------

    /**
     * Önce alanları kaydeder, sonra kartın durumunu çeker ve kısa bir özet basar.
     */
    private fun baglantiyiDene() {
        // The button stays disabled until the result is posted, which prevents overlapping tests.
        binding.testButton.isEnabled = false
        binding.statusText.setText(R.string.link_testing)
        // The single-thread executor runs jobs in submission order, so the settings request from
        // kaydet is sent before this status request.
        kaydet()
        val url = settings.statusUrl()
        executor.execute {
            val metin = try {
                val status = GlassesStatus.parse(GlassesHttp.getText(url))
                durumMetni(status)
            } catch (e: Exception) {
                // An exception with no message is shown as "?".
                getString(R.string.link_test_failed, e.message ?: "?")
            }
            runOnUiThread {
                binding.statusText.text = metin
                binding.testButton.isEnabled = true
            }
        }
    }

    /**
     * Sol ve sağ OLED'e test deseni gönderir; ikinci gönderim bitince sonucu
     * (ilk hata varsa onu) bildirir.
     */
    private fun ekranTesti() {
        kaydet()
        binding.screenTestButton.isEnabled = false
        var hata: String? = null
        // The first callback only stores its error, and the second callback reads it from the
        // shared variable.
        screen.sendRaw(0, OledRenderer.testPattern("SOL")) { e -> hata = e }
        screen.sendRaw(1, OledRenderer.testPattern("SAG")) { e ->
            val sorun = hata ?: e
            runOnUiThread {
                binding.screenTestButton.isEnabled = true
                Toast.makeText(
                    this,
                    if (sorun == null) getString(R.string.link_screen_test_ok)
                    else getString(R.string.link_screen_test_failed, sorun),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Girilen Wi-Fi bilgilerini karta gönderir.
     */
    private fun wifiGonder() {
        val ssid = binding.wifiSsidInput.text.toString().trim()
        // The SSID is trimmed before the empty check, so an SSID of spaces alone is refused. The
        // password is sent as typed and may be empty.
        if (ssid.isEmpty()) {
            Toast.makeText(this, R.string.link_wifi_needs_ssid, Toast.LENGTH_SHORT).show()
            return
        }
        val sifre = binding.wifiPasswordInput.text.toString()
        val url = settings.wifiUrl(ssid, sifre)
        binding.wifiSendButton.isEnabled = false
        executor.execute {
            val mesaj = try {
                // The response text is discarded, and success means only that no exception was
                // thrown.
                GlassesHttp.getText(url)
                getString(R.string.link_wifi_sent)
            } catch (e: Exception) {
                getString(R.string.link_wifi_failed, e.message ?: "?")
            }
            runOnUiThread {
                binding.wifiSendButton.isEnabled = true
                Toast.makeText(this, mesaj, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Durum özetini satır satır hizalanmış metne çevirir. */
    private fun durumMetni(d: GlassesStatus): String = buildString {
        appendLine("ip        ${d.ip}")
        appendLine("mod       ${d.mode}  (${d.ssid})")
        // In access-point mode the signal strength has no meaning, so a dash is shown instead of a
        // dBm value.
        appendLine("rssi      ${if (d.isAccessPoint) "-" else "${d.rssi} dBm"}")
        appendLine("kamera    ${if (d.camera) "var" else "YOK"}")
        appendLine("oled      ${d.oledCount}")
        // Rounds to one decimal with a dot, for example 12.36 becomes "12.4".
        appendLine(String.format(Locale.US, "kamera fps %.1f", d.cameraFps))
        appendLine("heap      ${d.heap}")
        appendLine("calisma   ${d.uptimeSeconds} sn")
        append("surum     ${d.version}")
    }
}
