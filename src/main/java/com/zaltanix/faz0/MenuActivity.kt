/*
 * Shows the home screen, where each of three cards starts another activity, and polls the glasses'
 * status endpoint while the screen is visible so it can update a badge. onResume resets the badge
 * and posts pollTask on the main handler. pollTask calls yokla and then reposts itself every
 * POLL_MS until onPause removes it. yokla sends the HTTP request to a single-thread executor and
 * posts the parsed result back to the main thread. The polling flag keeps at most one request
 * outstanding, and onDestroy shuts the executor down.
 */
package com.zaltanix.faz0

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zaltanix.faz0.databinding.ActivityMenuBinding
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Uygulamanın giriş ekranı. Üç kartlık ana menüyü gösterir ve gözlüğü ~3 sn'de bir yoklar.
 */
class MenuActivity : AppCompatActivity() {

    companion object {
        /**
         * Public name of the SharedPreferences file that GlassesSettings is built from here.
         */
        const val PREFS_NAME = "zaltanix_faz2b"
        /**
         * Delay between one pollTask run and the next. yokla returns at once, so if a request is
         * still running when the next tick fires, that tick is skipped.
         */
        private const val POLL_MS = 3000L
    }

    private lateinit var binding: ActivityMenuBinding
    private lateinit var settings: GlassesSettings

    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val polling = AtomicBoolean(false)

    /**
     * Reposts itself after every run, so the single post in onResume starts a chain on the main
     * looper that lasts until removeCallbacks in onPause.
     */
    private val pollTask = object : Runnable {
        override fun run() {
            yokla()
            handler.postDelayed(this, POLL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarPadding()

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        settings = GlassesSettings(prefs)

        binding.konusmaCard.setOnClickListener { ac(KonusmaActivity::class.java) }
        binding.toplamaCard.setOnClickListener { ac(MainActivity::class.java) }
        binding.baglantiCard.setOnClickListener { ac(BaglantiActivity::class.java) }
    }

    override fun onResume() {
        super.onResume()

        binding.badgeText.setText(R.string.badge_checking)
        noktaRengi(R.color.g_idle)
        // The first poll runs right away. onPause removed the previous chain, so resuming does not
        // start a second one.
        handler.post(pollTask)
    }

    override fun onPause() {
        super.onPause()
        // A request already running on the executor still posts its result after this point.
        handler.removeCallbacks(pollTask)
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets a running request finish but accepts no new work. The posted callback
        // checks isDestroyed before it touches any views.
        executor.shutdown()
    }

    private fun noktaRengi(renk: Int) {
        binding.badgeDot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, renk))
    }

    private fun ac(hedef: Class<*>) {
        startActivity(Intent(this, hedef))
    }

    /**
     * Gözlüğün durum adresini yoklayıp rozeti günceller. Ağ işi executor'da yapılır, ana iş
     * parçacığında değil; bir yoklama sürerken yenisi başlamaz.
     */
    private fun yokla() {
        // Succeeds only when no poll is outstanding. The flag is cleared only on the main thread
        // once the result arrives.
        if (!polling.compareAndSet(false, true)) return
        // The URL is read on the main thread before the work moves to the executor.
        val url = settings.statusUrl()
        executor.execute {
            val durum = try {
                GlassesStatus.parse(GlassesHttp.getText(url))
            } catch (e: Exception) {
                null
            }
            handler.post {
                // The flag is cleared before the lifecycle check, so the next poll can run even
                // when this result is discarded.
                polling.set(false)
                if (isFinishing || isDestroyed) return@post
                noktaRengi(if (durum == null) R.color.g_bad else R.color.g_ok)
                binding.badgeText.text = if (durum == null) {
                    getString(R.string.badge_offline)
                } else {
                    // %.0f rounds the rate, so 14.6 shows as "15 fps". Locale.US keeps uppercase()
                    // from turning "i" into a dotted capital under a Turkish locale.
                    getString(
                        R.string.badge_connected,
                        String.format(
                            Locale.US, "%s  %s  %.0f fps  oled %d",
                            durum.ip, durum.mode.uppercase(Locale.US), durum.cameraFps, durum.oledCount,
                        ),
                    )
                }
            }
        }
    }
}
