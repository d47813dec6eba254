package com.zaltanix.faz0

/** İpucu matrisi yalnızca ASCII harf bilir: Türkçe harfler en yakın ASCII harfe çevrilir. */
object TrAscii {
    private val HARFLER = mapOf(
        'ç' to 'c', 'Ç' to 'C', 'ğ' to 'g', 'Ğ' to 'G', 'ı' to 'i', 'İ' to 'I',
        'ö' to 'o', 'Ö' to 'O', 'ş' to 's', 'Ş' to 'S', 'ü' to 'u', 'Ü' to 'U',
    )

    /** Türkçe harfleri çevirir; matrisin gösteremeyeceği diğer karakterler atlanır. */
    fun matrisIcin(metin: String): String = buildString {
        for (c in metin) {
            val a = HARFLER[c] ?: c
            if (a in ' '..'~') append(a)
        }
    }
}
