/*
 * Drives the sign-talk screen. Frames from an MJPEG source go to a single-thread executor for hand
 * landmark detection. Each landmark result runs through SignRecognizer and is then posted to the
 * UI thread, which updates the preview, the overlay, the state card and the debug text. Confirmed
 * words go to SignSpeaker and, with a stats panel rebuilt every second by statTick, to
 * GlassesScreen and its matrix. onResume resets recognizer, speaker and screen, then starts the
 * stream and the timer; onPause stops both and onDestroy releases everything. Fields read off the
 * main thread are volatile.
 */
package com.zaltanix.faz0

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zaltanix.faz0.databinding.ActivityKonusmaBinding
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Private like every TAG of this package; the same value keeps logs under one filter.
 */
private const val TAG = "ZaltanixFaz0"

// Konusma ekrani:
//   zaltanix MJPEG kareleri -> El Landmarker -> SignRecognizer ->
//   {telefon ekrani (durum karti) + matris + zaltanix ekrani} + SignSpeaker.
class KonusmaActivity : AppCompatActivity() {

    companion object {
        /**
         * tickFps recomputes the rate only after at least this many milliseconds have accumulated
         * in the current window.
         */
        private const val FPS_WINDOW_MS = 500L
        /**
         * Key of the saved reject threshold in the shared menu preferences.
         */
        private const val PREF_REJECT_DISTANCE = "reject_distance"
        /**
         * Uppercasing with the Turkish locale maps dotted and dotless i correctly, so "i" becomes
         * "İ" rather than "I".
         */
        private val TR = Locale("tr", "TR")

        // EL_VAR durumunda gosterilen aday kelimenin saydamligi.
        private const val CANDIDATE_ALPHA = 0.45f
        /**
         * Period of statTick, so the panel, the status pill and the glasses push refresh about
         * once per second.
         */
        private const val STAT_MS = 1000L
    }

    private lateinit var binding: ActivityKonusmaBinding
    private lateinit var glassesSettings: GlassesSettings
    /**
     * The classifier, recognizer and speaker stay null when the classifier fails to load, which is
     * why every use goes through a safe call.
     */
    private var signClassifier: SignClassifier? = null
    private var signRecognizer: SignRecognizer? = null  // siniflandiriciyla birlikte kurulur
    private var signSpeaker: SignSpeaker? = null
    private lateinit var glassesScreen: GlassesScreen
    private lateinit var handLandmarkerHelper: HandLandmarkerHelper
    private lateinit var analysisExecutor: ExecutorService

    /**
     * True only between onResume and onPause; pushToGlasses sends the matrix "bos" while it is
     * false.
     */
    private var aktif = false
    /**
     * Written directly in the source's state callback, before the hop to the UI thread, and read
     * inside posted UI work.
     */
    @Volatile
    private var streamState: StreamState = StreamState.DURDU
    private var streamDetail: String? = null
    private var elSayisi = 0
    private var guvenYuzde = 0
    private var aday: String? = null
    /**
     * Holds the last word handed to showConfirmed; NO_SIGN means nothing is confirmed.
     */
    private var lastConfirmed = NO_SIGN
    private var algilama: Algilama = Algilama.BAGLANTI_YOK

    /**
     * Last error reported by GlassesScreen; updateDebugText appends it below the counters.
     */
    private var screenProblem: String? = null
    @Volatile
    private var mjpegSource: MjpegFrameSource? = null
    /** The source whose frame went to detection last; a landmark result releases its lock. */
    @Volatile
    private var detectSource: MjpegFrameSource? = null
    private var fps = 0.0
    private var frameCountInWindow = 0
    private var windowStartMs = 0L
    /**
     * Snapshot rebuilt by istatistikTazele every STAT_MS; pushToGlasses overlays live state onto a
     * copy of it.
     */
    private var istatistik = PanelVerisi(Algilama.BAGLANTI_YOK)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself; onResume posts it once and onPause removes it, so one chain runs while
     * the screen is resumed.
     */
    private val statTick = object : Runnable {
        override fun run() {
            istatistikTazele()
            pushToGlasses()
            handler.postDelayed(this, STAT_MS)
        }
    }
    /**
     * Delegate name reported by HandLandmarkerHelper; "-" until the first report arrives.
     */
    private var activeDelegate = "-"

    /**
     * Read for every frame, so a changed mirror setting applies from the next frame.
     */
    private val isMirrored: Boolean get() = glassesSettings.mirror

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKonusmaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.root.applySystemBarPadding()

        // Landmark detection and the board-settings HTTP call share this one thread, so a settings
        // request runs between frames, not alongside them.
        analysisExecutor = Executors.newSingleThreadExecutor()
        glassesSettings = GlassesSettings(getSharedPreferences(MenuActivity.PREFS_NAME, Context.MODE_PRIVATE))
        // The error callback may arrive on another thread, so the field update and the debug
        // redraw are moved to the UI thread.
        glassesScreen = GlassesScreen(glassesSettings) { hata ->
            runOnUiThread {
                screenProblem = hata
                updateDebugText(handLandmarks = 0)
            }
        }

        setupClassifier()
        setupHandLandmarker()

        binding.linkButton.setOnClickListener {
            startActivity(Intent(this, BaglantiActivity::class.java))
        }
        binding.backButton.setOnClickListener { finish() }
        binding.statusPill.setOnClickListener {
            binding.debugText.visibility =
                if (binding.debugText.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        binding.root.keepScreenOn = true
    }

    // ---- Siniflandirici + ortak omur (SignRecognizer + SignSpeaker) ----------------------------------

    private fun setupClassifier() {
        // Yukleme basarisiz olursa ekran siniflandiricisiz calismaya devam eder.
        signClassifier = try {
            // Catching Throwable means errors as well as exceptions leave signClassifier null
            // instead of crashing the screen.
            SignClassifier.create(this)
        } catch (e: Throwable) {
            Log.e(TAG, "Siniflandirici yuklenemedi", e)
            null
        }

        val clf = signClassifier
        if (clf == null) {
            Toast.makeText(this, R.string.talk_classifier_missing, Toast.LENGTH_LONG).show()
            return
        }

        // Kayitli ret esigi yoksa modelin kendi esigi kullanilir.
        signRecognizer = SignRecognizer(clf).apply {
            // The stored float wins; meta.rejectDistance is only the default when no value was
            // saved.
            rejectDistance = getSharedPreferences(MenuActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getFloat(PREF_REJECT_DISTANCE, meta.rejectDistance)
        }
        signSpeaker = SignSpeaker(this) { msg ->
            runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
        }
    }

    private fun setupHandLandmarker() {
        handLandmarkerHelper = HandLandmarkerHelper(
            this,
            analysisExecutor,
            onResult = ::onLandmarkerResult,
            onDelegateChanged = { delegate ->
                runOnUiThread {
                    activeDelegate = delegate
                    updateDebugText(handLandmarks = 0)
                }
            },
            onSetupFailed = { message ->
                runOnUiThread {
                    binding.debugText.text = "model yuklenemedi: $message"
                    binding.debugText.visibility = View.VISIBLE
                }
            }
        )
        handLandmarkerHelper.setup()
    }

    // ---- Zaltanix akimi -----------------------------------------------------------------------------

    private fun startGlasses() {
        // streamState is set at once on the callback thread, while the detail text and the display
        // run on the UI thread; leaving AKIYOR zeroes the hand count and shows the offline card.
        val source = MjpegFrameSource(
            settings = glassesSettings,
            onFrame = ::onGlassesFrame,
            onState = { state, detail ->
                streamState = state
                runOnUiThread {
                    streamDetail = detail
                    if (state != StreamState.AKIYOR) {
                        elSayisi = 0
                        algilamaGuncelle(Algilama.BAGLANTI_YOK)
                    }
                    updateDebugText(handLandmarks = 0)
                    durumEtiketi()
                    pushToGlasses()
                }
            }
        )
        // Assigned before start so that onGlassesFrame finds a current source for the first frame.
        mjpegSource = source
        source.start()
        // The URL is built on the calling thread and sent on the executor; a failure is only
        // logged.
        sendBoardSettings()
    }

    private fun stopGlasses() {
        mjpegSource?.stop()
        // Clearing the reference makes frames already queued from the old source fail the identity
        // check in onGlassesFrame and be released without detection.
        mjpegSource = null
        streamState = StreamState.DURDU
        streamDetail = null
    }

    private fun sendBoardSettings() {
        val url = glassesSettings.settingsUrl()
        analysisExecutor.execute {
            try {
                Log.i(TAG, "Kart ayari uygulandi: ${GlassesHttp.applySettings(url)}")
            } catch (e: Exception) {
                Log.w(TAG, "Kart ayari gonderilemedi", e)
            }
        }
    }

    private fun onGlassesFrame(bitmap: Bitmap, timestampMs: Long) {
        // The source and the mirror flag are captured when the frame arrives, not when the task
        // runs.
        val src = mjpegSource ?: return
        val mirror = isMirrored
        analysisExecutor.execute {
            // Bu arada kaynak degistiyse kare islenmeden birakilir.
            if (mjpegSource !== src) {
                src.frameFinished()
                return@execute
            }
            // Records which source onLandmarkerResult must release once a result comes back.
            detectSource = src
            // A false return is finished here; a true return leaves the release to
            // onLandmarkerResult.
            if (!handLandmarkerHelper.detect(bitmap, timestampMs, mirror)) {
                src.frameFinished()
            }
        }
    }

    // ---- Eller yolu -------------------------------------------------------------------------------

    private fun onLandmarkerResult(frame: FrameResult) {
        val src = detectSource
        // The frame is released before recognition so the source is not held during
        // classification.
        src?.frameFinished()
        val landmarks = frame.result.landmarks()
        // Null when no classifier was loaded; recognition runs on the result thread, and only
        // display work is posted.
        val sonuc = signRecognizer?.process(frame)
        val bitmap = src?.lastFrame
        binding.overlayView.post {
            if (bitmap != null) binding.glassesPreview.setImageBitmap(bitmap)
            binding.overlayView.setResults(frame)
            tickFps()
            updateDebugText(landmarks.size)
            elSayisi = landmarks.size
            aday = sonuc?.frameLabel
            // With no recognizer result the percentage is 0, which hides the confidence text in
            // kartiCiz.
            guvenYuzde = sonuc?.let { guvenAdimi(it.confidence) } ?: 0
            var yeni = algilamaDurumu(streamState == StreamState.AKIYOR, sonuc)
            // Siniflandirici yokken de el gorulurse durum EL_VAR olur.
            if (sonuc == null && landmarks.size > 0) yeni = Algilama.EL_VAR
            algilamaGuncelle(yeni)
            sonuc?.let { showConfirmed(it.confirmed) }
            pushToGlasses()
        }
    }

    /**
     * Skips duplicates so the speaker hears each change once; force lets onResume and onPause
     * reset the speaker and card even when NO_SIGN is already shown.
     */
    private fun showConfirmed(confirmed: String, force: Boolean = false) {
        if (confirmed == lastConfirmed && !force) return
        lastConfirmed = confirmed
        signSpeaker?.onConfirmedChanged(confirmed)
        kartiCiz()
        pushToGlasses()
    }

    // ---- UI ---------------------------------------------------------------------------------------

    private fun algilamaGuncelle(yeni: Algilama) {
        algilama = yeni
        kartiCiz()
    }

    private fun kartiCiz() {
        val b = binding
        val (renk, durum) = when (algilama) {
            Algilama.BAGLANTI_YOK -> R.color.g_bad to R.string.talk_state_offline
            Algilama.EL_YOK -> R.color.g_accent to R.string.talk_state_nohand
            Algilama.EL_VAR -> R.color.g_warn to R.string.talk_state_hand
            Algilama.KELIME -> R.color.g_ok to R.string.talk_state_word
        }
        val c = ContextCompat.getColor(this, renk)
        b.stateDot.backgroundTintList = ColorStateList.valueOf(c)
        b.stateText.setText(durum)
        b.stateText.setTextColor(c)

        // A word counts as stable only in the KELIME state with a real confirmed sign; the bar is
        // then pinned to 100.
        val stabil = algilama == Algilama.KELIME && lastConfirmed != NO_SIGN
        val izleme = algilama == Algilama.EL_VAR || algilama == Algilama.KELIME
        if (stabil) {
            // Kesinlesen kelime: buyuk ve tam opak.
            metin(displayName(lastConfirmed).uppercase(TR), 48f, 1f)
        } else if (algilama == Algilama.EL_VAR) {
            // Aday kelime (yoksa ipucu), saydam gosterilir.
            metin((aday?.let { displayName(it).uppercase(TR) } ?: getString(R.string.talk_hint_hand)), 34f, CANDIDATE_ALPHA)
        } else if (algilama == Algilama.EL_YOK) {
            metin(getString(R.string.talk_hint_nohand), 20f, 0.7f)
        } else {
            metin(getString(R.string.talk_hint_offline), 20f, 0.7f)
        }

        // The percent sign comes first, Turkish style, so 73 shows as "%73"; the text is empty
        // outside tracking or at 0.
        b.confidenceText.text = if (izleme && guvenYuzde > 0) "%$guvenYuzde" else ""
        b.confidenceBar.visibility = if (izleme) View.VISIBLE else View.INVISIBLE
        b.confidenceBar.setProgressCompat(if (stabil) 100 else guvenYuzde, true)
        b.confidenceBar.setIndicatorColor(c)
    }

    private fun metin(yazi: String, sp: Float, alfa: Float) {
        binding.resultText.run {
            // The text is replaced only when it differs, while size and alpha are applied on every
            // call.
            if (text != yazi) text = yazi
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            this.alpha = alfa
        }
    }

    private fun durumEtiketi() {
        val renk = when (streamState) {
            StreamState.AKIYOR -> R.color.g_ok
            StreamState.BAGLANIYOR -> R.color.g_warn
            StreamState.KOPTU -> R.color.g_bad
            StreamState.DURDU -> R.color.g_idle
        }
        binding.statusDot.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, renk))
        // Locale.US and "%.0f" round the rate, so 14.6 fps shows as "15 fps".
        binding.statusText.text = if (streamState == StreamState.AKIYOR) {
            "${streamState.etiket} · ${"%.0f".format(Locale.US, fps)} fps"
        } else {
            streamState.etiket
        }
    }

    private fun istatistikTazele() {
        // algilama is a placeholder; pushToGlasses replaces it with the live algilama through
        // copy.
        istatistik = PanelVerisi(
            algilama = Algilama.BAGLANTI_YOK,
            guvenYuzde = guvenYuzde,
            islemFps = fps.toInt(),
            akisFps = (mjpegSource?.streamFps ?: 0.0).toInt(),
            elSayisi = elSayisi,
            hizlandirici = activeDelegate,
            akis = streamState.etiket
        )
        // Refreshing the pill here lets its fps figure update once per STAT_MS, not on every
        // frame.
        durumEtiketi()
    }

    // Kelimeyi, paneli ve matris durumunu gozluge gonderir.
    private fun pushToGlasses() {
        val word = if (lastConfirmed == NO_SIGN) null else displayName(lastConfirmed)
        // Arguments are positional in PanelVerisi's constructor order after algilama; the
        // candidate and its live confidence are sent only in EL_VAR, otherwise the snapshot's
        // confidence is kept.
        val panel = istatistik.copy(
            algilama,
            word,
            if (algilama == Algilama.EL_VAR) aday else null,
            if (algilama == Algilama.EL_VAR) guvenYuzde else istatistik.guvenYuzde
        )
        glassesScreen.show(word = word, status = streamState.etiket, panel = panel)
        // Ekran etkin degilken matrise "bos" gonderilir.
        glassesScreen.showOnMatrix(
            text = word,
            idleMode = if (aktif) algilama.matrisModu else "bos"
        )
    }

    /**
     * The first call opens the window because windowStartMs is 0; for example, 8 frames over 520
     * ms give 8 × 1000 / 520 ≈ 15.4 fps, and the count restarts.
     */
    private fun tickFps() {
        val now = SystemClock.uptimeMillis()
        if (windowStartMs == 0L) windowStartMs = now
        frameCountInWindow++
        val elapsed = now - windowStartMs
        if (elapsed >= FPS_WINDOW_MS) {
            fps = frameCountInWindow * 1000.0 / elapsed
            frameCountInWindow = 0
            windowStartMs = now
        }
    }

    private fun updateDebugText(handLandmarks: Int) {
        val source = mjpegSource
        val detail = streamDetail?.let { " ($it)" } ?: ""
        // %n inserts the platform line separator, so the stream rate and dropped-frame count
        // appear on a second line.
        binding.debugText.text = String.format(
            Locale.US,
            "FPS %.1f | el: %d | %s | ZALTANIX %s%s%nakis %.1f fps | atilan %d",
            fps,
            handLandmarks,
            activeDelegate,
            streamState.etiket,
            detail,
            source?.streamFps ?: 0.0,
            source?.droppedFrames?.get() ?: 0L
        ) + (screenProblem?.let { "\n" + getString(R.string.talk_screen_problem, it) } ?: "")
    }

    override fun onResume() {
        super.onResume()
        // State is reset before the stream starts, so nothing from the previous session reaches
        // the new card or speaker.
        signRecognizer?.reset()
        signSpeaker?.reset()
        glassesScreen.reset()
        handLandmarkerHelper.restart()
        binding.overlayView.clear()

        aktif = true
        algilama = Algilama.BAGLANTI_YOK
        // algilama is set to offline first, so the forced redraw shows the offline card and hint.
        showConfirmed(NO_SIGN, force = true)
        startGlasses()
        handler.post(statTick)
    }

    override fun onPause() {
        super.onPause()
        signSpeaker?.reset()
        signRecognizer?.reset()
        stopGlasses()
        handler.removeCallbacks(statTick)
        aktif = false
        algilama = Algilama.BAGLANTI_YOK
        // Because aktif is already false, this forced push sends the matrix "bos".
        showConfirmed(NO_SIGN, force = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the recognizer first makes any landmark result still in flight skip
        // recognition; shutdown lets tasks already queued on the executor finish.
        signRecognizer = null
        stopGlasses()
        handLandmarkerHelper.close()
        analysisExecutor.shutdown()
        glassesScreen.close()
        signSpeaker?.close()
        signClassifier?.close()
    }
}
