/*
 * Sets the given Compose boolean error flag back to false.
 */
package com.sydetia.idvpn

import androidx.compose.runtime.MutableState

fun clearErrorState(errorState: MutableState<Boolean>) {
    errorState.value = false
}
