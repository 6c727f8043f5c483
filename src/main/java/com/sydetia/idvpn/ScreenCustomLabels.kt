/*
 * Defines two underlined text labels for row-shaped slots such as button content: Cancel in
 * negativeColor and Add server in positiveColor.
 */
package com.sydetia.idvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextDecoration
import com.sydetia.idvpn.ui.theme.negativeColor
import com.sydetia.idvpn.ui.theme.positiveColor

internal object ScreenCustomLabels {
    /**
     * The RowScope receiver lets this be passed directly as the content of a Row-based slot.
     */
    @JvmField
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "Cancel",
            color = negativeColor,
            textDecoration = TextDecoration.Underline,
        )
    }

    /**
     * Drawn in positiveColor to set it apart from the Cancel label.
     */
    @JvmField
    val addServerLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "Add server",
            color = positiveColor,
            textDecoration = TextDecoration.Underline,
        )
    }
}//ScreenCustomLabels
