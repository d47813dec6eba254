package com.zaltanix.faz0

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Görünümü sistem çubuklarının (durum ve gezinme) payı kadar içeriden doldurur. */
fun View.applySystemBarPadding() {
    val sol = paddingLeft
    val ust = paddingTop
    val sag = paddingRight
    val alt = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(sol + bars.left, ust + bars.top, sag + bars.right, alt + bars.bottom)
        insets
    }
}
