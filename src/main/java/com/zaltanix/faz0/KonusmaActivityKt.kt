@file:JvmName("KonusmaActivityKt")

package com.zaltanix.faz0

/**
 * Private like every TAG of this package; the same value keeps logs under one filter.
 */
private const val TAG = "ZaltanixFaz0"
