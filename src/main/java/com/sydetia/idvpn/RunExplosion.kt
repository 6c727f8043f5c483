/*
 * Holds the explosion flag true for one second, then resets it.
 */
package com.sydetia.idvpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun runExplosion(isExploding: MutableState<Boolean>) {
    isExploding.value = true
    delay(1000L)
    isExploding.value = false
}
