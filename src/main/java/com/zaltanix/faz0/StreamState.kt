package com.zaltanix.faz0

/** Gözlük akışının durumu; [etiket] ekranda ve gözlükte gösterilen kısa ad. */
enum class StreamState(val etiket: String) {
    DURDU("durdu"),
    BAGLANIYOR("bağlanıyor"),
    AKIYOR("akıyor"),
    KOPTU("koptu"),
}
