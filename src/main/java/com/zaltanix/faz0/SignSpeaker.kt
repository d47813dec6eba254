package com.zaltanix.faz0

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Kesinleşen kelimeyi Türkçe seslendirir. Hazır olmadan ya da [NO_SIGN] için konuşmaz;
 * kurulum sorunları [onError] ile bildirilir.
 */
class SignSpeaker(context: Context, private val onError: (String) -> Unit) {

    private val appContext = context.applicationContext
    @Volatile private var ready = false
    private val tts: TextToSpeech = TextToSpeech(appContext) { status -> onInit(status) }

    private fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            onError(appContext.getString(R.string.tts_unavailable))
            return
        }
        val sonuc = tts.setLanguage(Locale("tr", "TR"))
        if (sonuc == TextToSpeech.LANG_MISSING_DATA || sonuc == TextToSpeech.LANG_NOT_SUPPORTED) {
            onError(appContext.getString(R.string.tts_missing_turkish))
            return
        }
        ready = true
    }

    /** Yeni kesinleşen kelimeyi söyler; öncekini keser. */
    fun onConfirmedChanged(confirmed: String) {
        if (!ready || confirmed == NO_SIGN) return
        tts.speak(displayName(confirmed), TextToSpeech.QUEUE_FLUSH, null, "isaret")
    }

    /** Süren konuşmayı durdurur. */
    fun reset() {
        if (ready) tts.stop()
    }

    fun close() {
        ready = false
        tts.stop()
        tts.shutdown()
    }
}
