/*
 * Builds OLED frames by drawing on a 128x64 ARGB bitmap with Android's Canvas and packing each
 * result with OledPacker into 1024 bytes. frames chooses which frame builders run for the layout
 * and keys their results by slot. Every builder goes through ciz, which creates, reads and
 * recycles one bitmap per frame. The Paint objects are shared, and the textSize of yaziKalin and
 * yaziInce changes while drawing, so both public entry points are @Synchronized. Long words are
 * fitted by sigdir, which first shrinks a single line and then splits it into two; subtitles are
 * word-wrapped by sardir.
 */
package com.zaltanix.faz0

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Locale

/**
 * Üç modun karelerini üreten tek kaynak. Her kare bir bitmap'e çizilir ve
 * OledPacker ile bayta çevrilir.
 *
 *   PANEL  → 2 kare: 0 istatistik, 1 algılama paneli. Panel verisi yoksa
 *            AYNI karesi (anahtar 2) çizilir.
 *
 *   AYNI   → 1 kare (anahtar 2): durum + algılanan kelime + son altyazı, tek
 *            ekranda.
 *
 *   AYRIK  → 2 kare: 0 altyazı, 1 kelime + durum.
 */
object OledRenderer {

    const val W = 128
    const val H = 64
    /**
     * 128 * 64 / 8 = 1024, which is the length of every byte array this object returns.
     */
    const val BYTES = W * H / 8

    /**
     * Each frame first fills the whole bitmap with this black paint, so no earlier content is
     * carried over.
     */
    private val arkaPlan = Paint().apply { color = Color.BLACK }
    /**
     * No fixed size is set here; every helper that draws with this paint sets textSize before it
     * measures.
     */
    private val yaziKalin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.DEFAULT_BOLD
    }
    private val yaziInce = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.DEFAULT
        textSize = 9f
    }
    private val cizgi = Paint().apply { color = Color.WHITE; strokeWidth = 1f }
    private val beyazDolgu = Paint().apply { color = Color.WHITE }
    private val siyahYazi = Paint().apply {
        color = Color.BLACK
        typeface = Typeface.DEFAULT_BOLD
        textSize = 9f
    }

    // Sayısal sütunlar için monospace — değerler dikey hizalı dursun diye.
    private val mono = Paint().apply {
        color = Color.WHITE
        typeface = Typeface.MONOSPACE
        textSize = 10f
    }

    /**
     * Moda göre kareleri üretir. Anahtar karenin konumudur; değer 1024 baytlık
     * paketlenmiş görüntüdür.
     */
    @Synchronized
    fun frames(
        layout: OledLayout,
        word: String?,
        status: String,
        subtitle: String?,
        panel: PanelVerisi? = null,
    ): Map<Int, ByteArray> = when (layout) {
        // Panel verisi yoksa durum + kelime + altyazı tek karede çizilir.
        OledLayout.PANEL -> if (panel == null)
            // Slot 2 is used for the single combined frame, so both AYNI and PANEL without data
            // return a map with only key 2.
            mapOf(2 to ayniKare(word, status, subtitle))
        else mapOf(0 to istatistikKare(panel), 1 to algilamaKare(panel))
        OledLayout.AYNI  -> mapOf(2 to ayniKare(word, status, subtitle))
        OledLayout.AYRIK -> mapOf(0 to solKare(subtitle), 1 to sagKare(word, status))
    }

    /**
     * Test deseni: çerçeve, iki köşegen ve ortada etiket.
     */
    @Synchronized
    fun testPattern(label: String): ByteArray = ciz { c ->
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), arkaPlan)
        cerceve(c)
        c.drawLine(0f, 0f, W.toFloat(), H.toFloat(), cizgi)
        c.drawLine(W.toFloat(), 0f, 0f, H.toFloat(), cizgi)

        yaziKalin.textSize = 20f
        // The label is measured at 20pt, then a black box 4px wider on each side (y 18 to 46)
        // erases the diagonals behind the baseline at 40.
        val g = yaziKalin.measureText(label)
        // Yazının altındaki çizgiler silinir, sonra yazı çizilir.
        c.drawRect((W - g) / 2f - 4f, 18f, (W + g) / 2f + 4f, 46f, arkaPlan)
        c.drawText(label, (W - g) / 2f, 40f, yaziKalin)
    }

    // Başlık bandı: beyaz zemin üzerine siyah yazı, etiket solda, değer sağda.
    private fun baslikBandi(c: Canvas, sol: String, sag: String) {
        c.drawRect(0f, 0f, W.toFloat(), 11f, beyazDolgu)
        c.drawText(sol, 3f, 9f, siyahYazi)
        // The value is right-aligned so that it ends 3px before the right edge: x = 125 - width.
        c.drawText(sag, W - 3f - siyahYazi.measureText(sag), 9f, siyahYazi)
    }

    // ── PANEL / kare 0: İSTATİSTİK ────────────────────────────────────────
    // Etiket solda, değer sağa hizalı.
    private fun istatistikKare(p: PanelVerisi): ByteArray = ciz { c ->
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), arkaPlan)
        baslikBandi(c, "İSTATİSTİK", p.akis)

        val satirlar = listOf(
            "işlem" to "${p.islemFps} fps",
            "akış" to "${p.akisFps} fps",
            "el" to p.elSayisi.toString(),
            "güven" to if (p.elSayisi > 0) "%${p.guvenYuzde}" else "-",
            "motor" to p.hizlandirici.uppercase(Locale.US),
        )
        // Baselines run 21.5, 32, 42.5, 53 and 63.5, which places the five rows below the 11px
        // header band.
        var y = 21.5f
        for ((etiket, deger) in satirlar) {
            c.drawText(etiket, 2f, y, mono)
            c.drawText(deger, (W - 2f) - mono.measureText(deger), y, mono)
            y += 10.5f
        }
    }

    // ── PANEL / kare 1: ALGILAMA ──────────────────────────────────────────
    private fun algilamaKare(p: PanelVerisi): ByteArray = ciz { c ->
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), arkaPlan)
        // Each state draws its own header; the when is exhaustive over Algilama, so every state
        // produces a frame.
        when (p.algilama) {
            Algilama.KELIME -> {
                baslikBandi(c, "ALGILANDI", "✓")
                // Kelimenin altına tam dolu çubuk
                kelimeCiz(c, p.kelime, 13, 52)
                // A fully filled bar under the word area (rows 13 to 52) marks the state in which
                // a word was detected.
                c.drawRect(2f, 56f, W - 2f, 62f, beyazDolgu)
            }
            Algilama.EL_VAR -> {
                baslikBandi(c, "ALGILAMA", "el ${p.elSayisi}")
                ortaliYazi(c, p.algilama.baslik, punto = 18f, taban = 33f)
                // The candidate is uppercased with the Turkish locale, so a lowercase i becomes İ
                // rather than I.
                val aday = p.aday?.let { displayName(it).uppercase(Locale("tr", "TR")) }
                // The size is reset to 9f because other helpers may have left this shared paint at
                // a different size.
                yaziInce.textSize = 9f
                val alt = if (aday != null) "aday: $aday  %${p.guvenYuzde}" else "tanınıyor…"
                c.drawText(alt, (W - yaziInce.measureText(alt)) / 2f, 47f, yaziInce)
                guvenCubugu(c, p.guvenYuzde)
            }
            Algilama.EL_YOK -> {
                baslikBandi(c, "ALGILAMA", "bekliyor")
                ortaliYazi(c, p.algilama.baslik, punto = 22f, taban = 38f)
                yaziInce.textSize = 9f
                val alt = "eli kameraya göster"
                c.drawText(alt, (W - yaziInce.measureText(alt)) / 2f, 56f, yaziInce)
            }
            Algilama.BAGLANTI_YOK -> {
                baslikBandi(c, "ALGILAMA", p.akis)
                ortaliYazi(c, "BAĞLANTI", punto = 18f, taban = 32f)
                ortaliYazi(c, "YOK", punto = 18f, taban = 52f)
            }
        }
    }

    private fun ortaliYazi(c: Canvas, metin: String, punto: Float, taban: Float) {
        yaziKalin.textSize = punto
        c.drawText(metin, (W - yaziKalin.measureText(metin)) / 2f, taban, yaziKalin)
    }

    // Güven çubuğu: dış çerçeve + doluluk.
    private fun guvenCubugu(c: Canvas, yuzde: Int) {
        val sol = 4f; val sag = W - 4f
        c.drawLine(sol, 53f, sag, 53f, cizgi)
        c.drawLine(sol, 62f, sag, 62f, cizgi)
        c.drawLine(sol, 53f, sol, 62f, cizgi)
        c.drawLine(sag, 53f, sag, 62f, cizgi)
        // The inner width is 120 - 4 = 116px, starting at x 6. For example, 50% fills x from 6 to
        // 64. Values outside 0 to 100 are clamped first.
        val dolu = sol + 2f + (sag - sol - 4f) * (yuzde.coerceIn(0, 100) / 100f)
        c.drawRect(sol + 2f, 55f, dolu, 61f, beyazDolgu)
    }

    // ── AYNI ───────────────────────────────────────────────────────────────
    // [durum üstte] → [kelime büyük ortada] → [altyazı altta], sabit dikey
    // yuvalarda.
    private fun ayniKare(word: String?, status: String, subtitle: String?): ByteArray = ciz { c ->
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), arkaPlan)

        // ÜST — durum satırı.
        c.drawText(status, 2f, 9f, yaziInce)
        // The divider lines at y 12 and y 48 separate three fixed slots: status, the word area (14
        // to 46) and the subtitle area (50 to 64).
        c.drawLine(0f, 12f, W.toFloat(), 12f, cizgi)

        // ORTA — sığan punto; uzun kelime küçülür ya da iki satıra bölünür.
        kelimeCiz(c, word, ust = 14, alt = 46)

        c.drawLine(0f, 48f, W.toFloat(), 48f, cizgi)

        // ALT — altyazı.
        altyaziCiz(c, subtitle, ust = 50, alt = 64)
    }

    // ── AYRIK ──────────────────────────────────────────────────────────────
    private fun solKare(subtitle: String?): ByteArray = ciz { c ->
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), arkaPlan)
        // The subtitle gets almost the full height; baselines at 11, 22, 33, 44 and 55 allow up to
        // five lines.
        altyaziCiz(c, subtitle, ust = 2, alt = 62)
    }

    private fun sagKare(word: String?, status: String): ByteArray = ciz { c ->
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), arkaPlan)
        // The word area here is 46px tall, so single-line sizes start at 46 before shrinking.
        kelimeCiz(c, word, ust = 2, alt = 48)
        c.drawLine(0f, 50f, W.toFloat(), 50f, cizgi)
        c.drawText(status, 2f, 61f, yaziInce)
    }

    // ── yardımcılar ────────────────────────────────────────────────────────

    // Ekranın kenarlarına bir piksellik çerçeve.
    private fun cerceve(c: Canvas) {
        c.drawLine(0f, 0f, W - 1f, 0f, cizgi)
        c.drawLine(0f, H - 1f, W - 1f, H - 1f, cizgi)
        c.drawLine(0f, 0f, 0f, H - 1f, cizgi)
        c.drawLine(W - 1f, 0f, W - 1f, H - 1f, cizgi)
    }

    private fun kelimeCiz(c: Canvas, word: String?, ust: Int, alt: Int) {
        // A null or blank word leaves its area empty, and no size fitting runs.
        if (word.isNullOrBlank()) return
        val yukseklik = alt - ust
        // The text is uppercased before it is fitted, so the measured width is the width of the
        // text that is actually drawn.
        val (satirlar, punto) = sigdir(word.uppercase(Locale("tr", "TR")), yukseklik)
        yaziKalin.textSize = punto
        val satirYuksekligi = punto * 1.1f
        val toplam = satirlar.size * satirYuksekligi
        // This centers the block vertically. For ust 14, alt 46 and one line at 20pt: 14 + (32 -
        // 22) / 2 + 20 = 39.
        var taban = ust + (yukseklik - toplam) / 2f + punto
        for (satir in satirlar) {
            val g = yaziKalin.measureText(satir)
            c.drawText(satir, (W - g) / 2f, taban, yaziKalin)
            taban += satirYuksekligi
        }
    }

    private fun altyaziCiz(c: Canvas, subtitle: String?, ust: Int, alt: Int) {
        if (subtitle.isNullOrBlank()) return
        yaziInce.textSize = 9f
        // The first baseline is 9px below the top and each next line is 11px lower; a line is
        // skipped once its baseline passes alt. With ust 50 and alt 64, only the line at 59 is
        // drawn.
        var y = ust + 9f
        for (satir in sardir(subtitle, yaziInce, W - 4)) {
            if (y > alt) break
            c.drawText(satir, 2f, y, yaziInce)
            y += 11f
        }
    }

    // ── metin sığdırma ─────────────────────────────────────────────────────
    //
    // Önce tek satır + küçülme, olmuyorsa iki satır.
    private fun sigdir(
        metin: String,
        yukseklik: Int,
    ): Pair<List<String>, Float> {
        // The single-line attempt stops above 13, so the smallest one-line size tried is 14pt.
        val taban = 13f
        // 1) tek satır, sığana dek puntoyu düşür
        var punto = yukseklik.toFloat()
        while (punto > taban) {
            yaziKalin.textSize = punto
            // The usable width is 124px, leaving a 2px margin on each side.
            if (yaziKalin.measureText(metin) <= W - 4) return listOf(metin) to punto
            punto -= 1f
        }
        // 2) iki satır: son boşluktan (yoksa ortadan) ikiye böl, her yarı sığana dek küçült
        val kir = metin.lastIndexOf(' ').takeIf { it > 0 } ?: metin.length / 2
        val yarilar = listOf(metin.substring(0, kir).trim(), metin.substring(kir).trim())
        // Each of the two lines starts at half the height minus 1 (15 for a height of 32). If
        // neither half fits above 8, the loop ends and 8 is returned.
        punto = (yukseklik / 2f) - 1f
        while (punto > 8f) {
            yaziKalin.textSize = punto
            if (yarilar.all { yaziKalin.measureText(it) <= W - 4 }) break
            punto -= 1f
        }
        return yarilar to punto
    }

    // Sözcük başında kır; bir sözcük tek başına sığmıyorsa olduğu gibi bırak.
    private fun sardir(metin: String, paint: Paint, genislik: Int): List<String> {
        val satirlar = mutableListOf<String>()
        var simdiki = StringBuilder()
        // The split is on single spaces, so consecutive spaces produce empty words that are joined
        // back in with spaces.
        for (kelime in metin.split(' ')) {
            val aday = if (simdiki.isEmpty()) kelime else "$simdiki $kelime"
            // An empty line always accepts the next word, so a word wider than the line stays on a
            // line of its own instead of being dropped.
            if (paint.measureText(aday) <= genislik || simdiki.isEmpty()) {
                simdiki = StringBuilder(aday)
            } else {
                satirlar.add(simdiki.toString())
                simdiki = StringBuilder(kelime)
            }
        }
        if (simdiki.isNotEmpty()) satirlar.add(simdiki.toString())
        return satirlar
    }

    // Kareyi bitmap'e çiz, hemen OledPacker ile bayta çevir.
    private fun ciz(blok: (Canvas) -> Unit): ByteArray {
        // ARGB_8888 gives one Int per pixel, which is the format getPixels fills in for
        // OledPacker.
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        try {
            blok(Canvas(bitmap))
            val pikseller = IntArray(W * H)
            // The stride W makes the array row-major (index = y * 128 + x), the order OledPacker
            // expects.
            bitmap.getPixels(pikseller, 0, W, 0, 0, W, H)
            return OledPacker.pack(pikseller)
        } finally {
            // The bitmap is recycled in finally, so it is released even when a drawing block
            // throws.
            bitmap.recycle()
        }
    }
}
