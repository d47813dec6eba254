package com.zaltanix.faz0

/**
 * 128x64 ekran görüntüsünü 1 bitlik, 1024 baytlık tampona çevirir.
 *
 * Pikseller satır-major sırayla, bayt başına 8 piksel paketlenir:
 *
 *   index = y * 128 + x
 *   bayt  = index / 8
 *   bit   = 7 - index % 8   (en soldaki piksel en yüksek bit)
 *   açık  = piksel parlak mı (gri seviyesi >= eşik)
 *
 * Tampon sıfırla başlar; yalnız AÇIK pikseller yakılır.
 */
object OledPacker {

    const val W = 128
    const val H = 64
    const val BYTES = W * H / 8

    /** Parlaklık eşiği. */
    const val ESIK = 128

    /**
     * @param pixels [W*H] satır-major ARGB piksel dizisi (Bitmap.getPixels çıktısı)
     * @return 1024 baytlık tampon
     */
    fun pack(pixels: IntArray): ByteArray {
        require(pixels.size == W * H) {
            "beklenen ${W * H} piksel, gelen ${pixels.size}"
        }
        val cikti = ByteArray(BYTES)   // sıfırla başlar

        for (i in pixels.indices) {
            val p = pixels[i]
            // Alpha is ignored, so only the RGB channels decide brightness.
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // ITU-R BT.601 ağırlıkları (x256)
            val gray = (77 * r + 150 * g + 29 * b) shr 8
            // The weights sum to 256, so pure white gives gray 255 and pure black gives 0.
            if (gray >= ESIK) {
                val index = i ushr 3
                // i ushr 3 is i / 8, and 128 ushr (i and 7) sets bit 7 - i % 8. For example, i =
                // 130 sets 0x20 in byte 16.
                cikti[index] = (cikti[index].toInt() or (128 ushr (i and 7))).toByte()
            }
        }
        return cikti
    }
}
