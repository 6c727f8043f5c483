/*
 * Raises both flags, drops the flash after 250 ms and connecting after three seconds in total.
 */
package com.sydetia.idvpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun runConnectingFlash(isFlashing: MutableState<Boolean>, isConnecting: MutableState<Boolean>) {
    isFlashing.value = true
    isConnecting.value = true
    delay(250L)
    isFlashing.value = false
    delay(2750L)
    isConnecting.value = false
}
