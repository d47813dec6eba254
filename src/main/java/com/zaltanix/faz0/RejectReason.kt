/*
 * Detection outcomes, rejections plus acceptance, each carrying display text.
 */
package com.zaltanix.faz0

enum class RejectReason(val aciklama: String) {
  EL_YOK("el yok"),
  GUVEN_DUSUK("guven dusuk"),
  MESAFE_UZAK("merkeze uzak"),
  KABUL("kabul")
}
