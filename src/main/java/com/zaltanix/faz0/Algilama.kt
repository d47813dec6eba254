package com.zaltanix.faz0

/**
 * Algılama durumu — matris modunu ve ekran başlığını sürer.
 * Öncelik: BAĞLANTI YOK > EL YOK > EL VAR > işaretlenen kelime.
 */
enum class Algilama(val baslik: String, val matrisModu: String) {
    BAGLANTI_YOK("BAĞLANTI YOK", "durum"),
    EL_YOK("EL YOK", "tarama"),
    EL_VAR("EL VAR", "el"),
    /**
     * Empty title, since this state shows the confirmed word itself.
     */
    KELIME("", "el"),
}

/**
 * Öncelik sırası: akış yoksa bağlantı yok; sonuç yoksa ya da el bulunamadıysa
 * el yok (tarama); onaylanan kelime "yok" ise el var; değilse o kelime
 * ([sonuc.confirmed]). Saf.
 */
fun algilamaDurumu(akisVar: Boolean, sonuc: SignResult?): Algilama = when {
    // Checked first, so a missing stream outranks any result.
    !akisVar -> Algilama.BAGLANTI_YOK
    // Must precede the word check; the null test lets later branches read sonuc safely.
    sonuc == null || sonuc.reason == RejectReason.EL_YOK -> Algilama.EL_YOK
    sonuc.confirmed != NO_SIGN -> Algilama.KELIME
    else -> Algilama.EL_VAR
}

/**
 * Güven yüzdesi 0..100 → 5'in katına iner-yuvarlanır (gözlük: yüzdede 5'in
 * katları). Saf.
 */
fun guvenAdimi(guven: Float): Int = (guven.coerceIn(0f, 1f) * 100f / 5f).toInt() * 5
