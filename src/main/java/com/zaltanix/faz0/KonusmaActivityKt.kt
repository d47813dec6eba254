@file:JvmName("KonusmaActivityKt")

package com.zaltanix.faz0

/**
 * Private, so it does not clash with the internal TAG in the same package. The same value keeps
 * logs under one filter.
 */
private const val TAG = "ZaltanixFaz0"
