package com.zaltanix.faz0

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "ZaltanixFaz0"

/**
 * Gozlugun OLED ekranlarina ve ipucu matrisine cizim gonderir.
 *
 * Tum ag cagrilari tek bir is parcacigindan gecer ([executor]) — ayni anda tek cagri.
 * [busy] doluyken gelen yeni [show] istegi atlanir; gonderim basarisiz olursa
 * [lastKey] temizlenir ki ayni anahtar tekrar denenebilsin.
 */
class GlassesScreen(
    private val settings: GlassesSettings,
    private val onError: (String?) -> Unit,
) {
    private val executor = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    @Volatile private var lastKey: String? = null
    @Volatile private var errorShown = false
    @Volatile private var lastMatrixText: String? = null
    @Volatile private var lastMatrixMode: String? = null

    /**
     * En son basariyla gonderilen kare, hedefe gore. Ayni baytlar tekrar
     * gonderilmez. Yalnizca [executor] icinden kullanilir.
     */
    private val lastSent = HashMap<Int, ByteArray>()

    /**
     * Son gonderilen ekran ve matris durumunu unutur; bir sonraki cagri her
     * seyi yeniden gonderir.
     */
    fun reset() {
        lastKey = null
        lastMatrixText = null
        lastMatrixMode = null
        // lastSent is cleared on the executor because it is only touched there. This runs after
        // any send already queued.
        executor.execute { lastSent.clear() }
    }

    /**
     * Ipucu matrisine metin yaz: Turkce karakterleri matrisin ASCII alfabesine
     * cevirip /matris?metin= ile gonderir, mod degistiyse once /matris?mod= cagirir.
     * Degismeyen mod ve metin tekrar gonderilmez.
     */
    fun showOnMatrix(text: String?, idleMode: String = "bos") {
        val ascii = TrAscii.matrisIcin(text.orEmpty()).trim()
        val modChanged = idleMode != lastMatrixMode
        val textChanged = ascii != lastMatrixText
        if (!modChanged && !textChanged) return
        // State is updated before the request runs, so a repeat call made meanwhile is skipped.
        // The catch resets both fields on failure.
        lastMatrixMode = idleMode
        lastMatrixText = ascii
        executor.execute {
            try {
                if (modChanged) GlassesHttp.getText(settings.matrixModeUrl(idleMode))
                // Empty text sends only a pending mode change, but the empty text is still
                // recorded as sent.
                if (textChanged && ascii.isNotEmpty()) GlassesHttp.getText(settings.matrixTextUrl(ascii))
            } catch (e: Exception) {
                // hata olursa bir sonraki cagri yeniden gondersin
                lastMatrixMode = null; lastMatrixText = null
                Log.w(TAG, "Matris gonderilemedi", e)
            }
        }
    }

    /**
     * OLED karelerini cizip degisen hedeflere gonderir. Ayni icerik (duzen, kelime,
     * durum, alt yazi, panel) tekrar gonderilmez.
     */
    fun show(
        word: String?,
        status: String,
        subtitle: String? = null,
        panel: PanelVerisi? = null,
    ) {
        val layout = settings.oledLayout
        val key = "${layout.name}|${word.orEmpty()}|$status|${subtitle.orEmpty()}|$panel"
        if (key == lastKey) return
        // Only one send runs at a time. A call that arrives meanwhile is dropped, not queued, and
        // lastKey stays unchanged, so the same content is accepted on the next call.
        if (!busy.compareAndSet(false, true)) return
        // lastKey is set before the send finishes, so identical calls return early while it is in
        // flight. A failure clears it again.
        lastKey = key

        executor.execute {
            try {
                val frames = OledRenderer.frames(layout, word, status, subtitle, panel)
                // Hedef 2 varsa 0 ve 1 icin saklanan kareler, yoksa hedef 2'ninki unutulur.
                if (frames.containsKey(2)) {
                    lastSent.remove(0)
                    lastSent.remove(1)
                } else {
                    lastSent.remove(2)
                }
                for ((hedef, bytes) in frames) {
                    if (lastSent[hedef] != null && lastSent[hedef].contentEquals(bytes)) continue
                    GlassesHttp.postBinary(settings.screenUrl(hedef), bytes)
                    // A frame is recorded only after its post succeeds, so a failed target is sent
                    // again on the next change.
                    lastSent[hedef] = bytes
                }
                bildir(null)
            } catch (e: Exception) {
                lastKey = null
                Log.w(TAG, "Ekran gonderilemedi", e)
                bildir(e.message ?: "ekran gonderilemedi")
            } finally {
                // busy is released in finally, so a failed send does not block every later show().
                busy.set(false)
            }
        }
    }

    /** Ekran testi: hazir baytlari dogrudan hedefe yolla; sonucu [onDone]'a bildir. */
    fun sendRaw(target: Int, bytes: ByteArray, onDone: (String?) -> Unit) {
        executor.execute {
            try {
                GlassesHttp.postBinary(settings.screenUrl(target), bytes)
                onDone(null)
            } catch (e: Exception) {
                Log.w(TAG, "Ekran testi gonderilemedi", e)
                onDone(e.message ?: "gonderilemedi")
            }
        }
    }

    fun close() {
        // Queued sends still run, and later execute() calls are rejected.
        executor.shutdown()
    }

    /** Hatayi bildirir; basarida yalnizca daha once hata gosterildiyse null bildirir. */
    private fun bildir(error: String?) {
        // A success reports null once after an error, then stays quiet until the next error.
        if (error == null && !errorShown) return
        errorShown = error != null
        onError(error)
    }
}
