/*
 * Composable spacers that either reserve blank space or draw a thin divider in the theme's
 * outlineVariant color. VSpacer and HSpacer only set a height or a width, the VL and HL variants
 * paint a solid line, and the D variants draw that line dashed. Every line variant applies its
 * padding before sizing, so the padding stays blank around the drawn line.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun VSpacer(size: Dp = 16.dp) {
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(size)
    )
}

@Composable
fun HSpacer(size: Dp = 16.dp) {
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(size))
}

@Composable
fun VLSpacer(
    size: Dp = 16.dp,
    width: Dp = 1.dp,
) {
    // Padding comes before width, so the slot is size on each side plus the line: the defaults
    // give 16 + 1 + 16 = 33dp, with only the middle 1dp colored.
    androidx.compose.foundation.layout.Spacer(
        modifier = Modifier
            .padding(horizontal = size, vertical = 0.dp)
            .width(width)
            .height(24.dp)
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
}

@Composable
fun VLDSpacer(
    dash: Dp = 4.dp,
    gap: Dp = 4.dp,
    height: Dp = 24.dp,
    size: Dp = 16.dp,
    width: Dp = 1.dp,
) {
    // The color is read here because the drawBehind lambda is not composable and cannot access
    // MaterialTheme.
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    androidx.compose.foundation.layout.Spacer(
        modifier = Modifier
            .padding(horizontal = size, vertical = 0.dp)
            .width(width).height(height)
            .drawBehind {
                // The intervals alternate dash on and gap off from phase 0, so at the defaults a
                // 24dp line shows three 4dp dashes.
                val effect = PathEffect.dashPathEffect(
                    floatArrayOf(dash.toPx(), gap.toPx()), 0f
                )
                drawLine(
                    color = lineColor,
                    start = Offset(x = this.size.width/2, y = 0f),
                    end = Offset(x = this.size.width/2, y = this.size.height),
                    strokeWidth = width.toPx(),
                    pathEffect = effect)
            }
    )
}


@Composable
fun HLSpacer(
    size: Dp = 16.dp,
    height: Dp = 1.dp,
) {
    androidx.compose.foundation.layout.Spacer(
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = size)
            .fillMaxWidth()
            .height(height)
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
}

@Composable
fun HLDSpacer(
    size: Dp = 16.dp,
    height: Dp = 1.dp,
    dash: Dp = 4.dp,
    gap: Dp = 4.dp,
) {
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    // The color is captured during composition for use inside the non-composable draw lambda
    // below.
    androidx.compose.foundation.layout.Spacer(
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = size)
            .fillMaxWidth().height(height)
            .drawBehind {
                val effect = PathEffect.dashPathEffect(
                    floatArrayOf(dash.toPx(), gap.toPx()), 0f
                )
                drawLine(
                    color = lineColor,
                    start = Offset(x = 0f, y = this.size.height/2),
                    end = Offset(x = this.size.width, y = this.size.height/2),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = effect)
            }
    )
}
