/*
 * Composition local for the dialog-launch callback. Reading it without a provider throws.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.runtime.compositionLocalOf

val LocalDialogTrigger = compositionLocalOf<(LocalDialogData) -> Unit> { error("ActivityMain!") }
