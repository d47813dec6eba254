package com.zaltanix.faz0

/**
 * 128x64 OLED için çizim modları.
 */
enum class OledLayout {
    /** 2 kare: biri istatistik, diğeri algılama paneli. */
    PANEL,

    /** Tek kare: durum + algılanan kelime + altyazı. */
    AYNI,

    /** İki kare: biri altyazı, biri kelime + durum. */
    AYRIK,
}
