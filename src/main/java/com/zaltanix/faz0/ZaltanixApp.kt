package com.zaltanix.faz0

import android.app.Application

/** Uygulama açılırken tahta ağ bileşenini hazırlar. */
class ZaltanixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any activity starts, so BoardNetwork is ready for every
        // screen.
        BoardNetwork.init(this)
    }
}
