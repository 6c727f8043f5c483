/*
 * Draws a one-second burst of coloured circles flying outward from a point when triggered.
 * Particle angle, colour, size and speed are randomised once and kept with remember, while an
 * Animatable moves progress from 0 to 1 that each frame uses to place, shrink and fade every
 * particle.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn

/** 按钮"爆炸"效果扩展（碎片）
 * buttonCenter: 按钮中心
 * isExploding: 是否触发
 * total: 碎片数量
 */
@Composable
fun EffectExplosion(
    buttonCenter: Offset,
    isExploding: Boolean ,
    total: Int = 64
) {
    // Offset.Zero counts as no position, so a burst at the exact top-left corner is never drawn.
    if (buttonCenter == Offset.Zero || !isExploding) return
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current

    // Speeds span 20% to 80% of the screen width in pixels, e.g. 216 to 864 px on a 1080 px
    // screen.
    val maxRadiusPx = with(density) { configuration.screenWidthDp.dp.toPx() }

    // Without remember keys, a later change to total does not rebuild the particles.
    val particles = remember {
        List(total ) {
            val hue = Random.nextFloat() * 360f
            EffectExplosionData(
                angle = Random.nextFloat() * 2f * PI.toFloat(),
                color = Color.hsv(hue, 0.85f, 0.95f ),
                size = Random.nextFloat() * 8f + 4f,
                speed = maxRadiusPx * 0.2f + Random.nextFloat() * (maxRadiusPx * 0.6f)
            )
        }
    }

    val progress = remember { Animatable(0f) }
    LaunchedEffect(isExploding) {
        if (isExploding) {
            progress.snapTo(0f)
            progress.animateTo(1f, tween(1000, easing = FastOutSlowInEasing))
        }
    }

    // Nothing is drawn at progress 0 or 1, so the canvas disappears once the animation ends.
    if (progress.value > 0f && progress.value < 1f) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val value = progress.value

            // 碎片
            particles.forEach { p ->
                val radius = value * p.speed
                val x = buttonCenter.x + radius * cos(p.angle)
                val y = buttonCenter.y + radius * sin(p.angle)
                val alpha = (1f - value).coerceIn(0f, 1f)
                // At the end a particle is fully transparent and half its size, e.g. 10 px becomes
                // 5 px.
                val size = p.size * (1f - value * 0.5f)
                drawCircle(color = p.color, center = Offset(x, y), radius = size, alpha = alpha)
            }
        }
    }
}
