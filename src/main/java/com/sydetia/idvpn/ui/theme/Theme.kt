/*
 * Wraps content in a Material 3 dark scheme in which background and surface share one colour.
 */
package com.sydetia.idvpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Colour roles not named here, such as primary, keep darkColorScheme's defaults.
 */
private val AppColorScheme = darkColorScheme(
    background = backgroundColor1,
    onBackground = foregroundColor1,
    surface = backgroundColor1,
    onSurface = foregroundColor1,
)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}
