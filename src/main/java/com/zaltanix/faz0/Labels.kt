package com.zaltanix.faz0

/** Tanınan işaret etiketleri. */

// İşaret olmadığını bildiren etiket.
const val NO_SIGN = "yok"

/**
 * ASCII model labels, with NO_SIGN last. Names needing Turkish letters are mapped below; the
 * others, such as "evet", are shown as they are.
 */
val LABELS = listOf(
    "evet", "hayir", "merhaba", "tesekkurler", "lutfen", "yardim", "su",
    "yemek", "tuvalet", "doktor", "agri", "anne", "baba", "iyiyim",
    "dur", NO_SIGN,
)

// Kullanıcıya gösterilecek Türkçe yazım; model etiketleri ASCII.
private val LABEL_DISPLAY = mapOf(
    "hayir" to "hayır",
    "tesekkurler" to "teşekkürler",
    "lutfen" to "lütfen",
    "yardim" to "yardım",
    "agri" to "ağrı",
)

/** Etiketin Türkçe yazımı; tabloda yoksa etiketin kendisi. */
fun displayName(label: String): String = LABEL_DISPLAY[label] ?: label
