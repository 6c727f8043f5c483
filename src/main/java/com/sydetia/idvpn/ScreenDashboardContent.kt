/*
 * Provides two dashboard visuals. One is a full-size background that draws a single shuffled image
 * layer taken from a BackgroundData. The other is a large circular progress indicator used as
 * AnimatedVisibility content.
 */
package com.sydetia.idvpn

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.unit.dp
import com.sydetia.idvpn.ui.theme.positiveColor

internal object ScreenDashboardContent {
    @JvmField
    val background: @Composable (BackgroundData) -> Unit =
        { config : BackgroundData ->
            Box(modifier = Modifier.fillMaxSize()) {
                // Only layerBot is drawn, with SrcOver, which is the plain alpha blend over
                // whatever lies beneath.
                ShuffledImageLayer(config.layerBot, BlendMode.SrcOver)
            }
        }

    /**
     * The indicator is 64 dp with an 8 dp stroke, and its track uses the theme's primary color at
     * 95% alpha behind the positiveColor arc.
     */
    @JvmField
    val connectingIndicator: @Composable (AnimatedVisibilityScope.() -> Unit) =
        {
            CircularProgressIndicator(
                modifier = Modifier.size(64.dp),
                color = positiveColor,
                strokeWidth = 8.dp,
                trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.95f)
            )
        }
}
