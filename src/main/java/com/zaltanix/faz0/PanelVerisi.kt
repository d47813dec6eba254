package com.zaltanix.faz0

/** Ekrandaki panel icin gereken her sey. */
data class PanelVerisi(
  val algilama: Algilama,
  val kelime: String? = null,
  val aday: String? = null,
  val guvenYuzde: Int = 0,
  val islemFps: Int = 0,
  val akisFps: Int = 0,
  val elSayisi: Int = 0,
  val hizlandirici: String = "-",
  val akis: String = "kapali"
)
