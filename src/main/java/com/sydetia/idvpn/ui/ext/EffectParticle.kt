/*
 * Draws a one-shot burst of coloured particles that fly from random points in the top 30% of a
 * given rectangle into a button centre while a connecting flag is true. EffectParticle builds a
 * fixed list of EffectParticleData once and runs a single Animatable from 0 to 1.5 over 3000 ms.
 * On each frame a full-size Canvas maps that shared progress through each particle's delay and
 * speed to a point on a curve, then bends the point according to the particle's effect type. The
 * rectangle and button centre are used directly as Canvas coordinates.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Per-particle random parameters, all fixed at creation; swirlSpeed and waveFrequency simply reuse
 * control, so its sign also sets the swirl and wave direction.
 */
data class EffectParticleData(
    val baseColor: Color,
    val direction: Int,
    val delay: Float, // To stagger the particle start
    val shapeIndex: Int,
    val hue: Float,         // 色相（0~360）
    val size: Float,        // 尺寸
    val speed: Float,       // 速度因子
    val startOffsetX: Float,    // X轴偏移百分比（0~1）
    val startOffsetY: Float,   // Y轴偏移百分比（0~1）
    val control: Float,      // 控制点强度（越大弧度越明显）
    val waveAmplitude: Float,   // 波幅
    val effectType: Int           // 特效类型（0:普通，1:漩涡，2:量子，3:加速，4:环绕轨道）
) {
    // 漩涡旋转速度，由控制点强度决定
    val swirlSpeed: Float get() = control

    // 波动频率，由控制点强度决定
    val waveFrequency: Float get() = control
}

@Composable
fun EffectParticle(
    // Core properties
    buttonCenter: Offset,
    columnBounds: Rect,
    isConnecting: Boolean,

    // Optional properties with default values
    particleColor: Color? = null,
    total: Int = 64,
) {
    // Do not render if bounds are not ready
    if (buttonCenter == Offset.Zero || columnBounds == Rect.Zero) {
        // Offset.Zero and Rect.Zero act as not-yet-measured markers, so a button that is really at
        // the origin also draws nothing.
        return
    }

    // Do not render if not in connecting state
    if (!isConnecting) {
        return
    }

    // 粒子初始化
    val particleData = remember {
        // Built once per composition without keys, so later changes to total or particleColor
        // leave the existing particles unchanged; a total of 0 yields an empty list and an empty
        // Canvas.
        List(total) {
            val hue = Random.nextFloat() * 360
            val color = particleColor ?: Color.hsv(
                hue = hue,
                saturation = 0.85f,
                value = 0.95f
            )
            // Ranges: delay 0 to 0.5, radius 4 to 10 px, speed 0.8 to 1.3, |control| 1 to 3 with a
            // random sign, amplitude 40 to 120, and effectType 4 to 9 because nextInt's upper
            // bound is exclusive.
            EffectParticleData(
                baseColor = color,
                direction = if (Random.nextBoolean()) 1 else -1,
                delay = Random.nextFloat() * 0.5f,
                shapeIndex = Random.nextInt(10),
                hue = hue,
                size = Random.nextFloat() * 6 + 4,
                speed = Random.nextFloat() * 0.5f + 0.8f,
                startOffsetX = Random.nextFloat(),
                startOffsetY = Random.nextFloat() * 0.3f,
                control = (Random.nextFloat() * 2 + 1) * (if (Random.nextBoolean()) 1f else -1f),
                waveAmplitude = Random.nextFloat() * 80 + 40,
                effectType = Random.nextInt(4, 10)
            )
        }
    }

    // 动画进度，从 0 开始
    val progress = remember { Animatable(0f) }

    // 连接状态变化时启动动画
    LaunchedEffect(key1 = isConnecting) {
        if (isConnecting) {
            // Restarting from 0 makes each new connecting run replay the whole burst rather than
            // continue from where an earlier run stopped.
            progress.snapTo(0f) // 强制重置进度
            // The target of 1.5 rather than 1 leaves room for the delay and speed scaling: a
            // particle with delay 0.5 and speed 0.8 only reaches (1.5 - 0.5) * 0.8 = 0.8 by the
            // end.
            progress.animateTo(
                targetValue = 1.5f,
                animationSpec = tween(3000, easing = FastOutLinearInEasing)
            )
        }
    }

    // 让 Canvas 填满父容器
    if (progress.value > 0f && progress.value < 1.5f) {
        // The canvas exists only while the animation runs; it is absent at exactly 0 before the
        // start and at 1.5 once finished.
        Canvas(modifier = Modifier.fillMaxSize()) {
            for (data in particleData) {
                // Per-particle time: with delay 0.25 and speed 1.2, global progress 1.0 gives (1.0
                // - 0.25) * 1.2 = 0.9; before the delay passes the value is negative and clamps to
                // 0.
                val adjustedProgress = (progress.value - data.delay) * data.speed
                val clampedProgress = adjustedProgress.coerceIn(0f, 1f)
                // Particles that have not started or have already arrived are skipped, so none sit
                // visibly at the start point or pile up on the button.
                if (clampedProgress < 0.01f || clampedProgress > 0.99f) continue

                // The start point is a fraction of the bounds' width and height, measured from the
                // top-left corner.
                val startX = columnBounds.left + (columnBounds.right - columnBounds.left) * data.startOffsetX
                val startY = columnBounds.top + (columnBounds.bottom - columnBounds.top) * data.startOffsetY
                val endX = buttonCenter.x
                val endY = buttonCenter.y

                // Quadratic Bezier curve calculation for smoother motion
                val controlX = startX + data.control * 200f
                // The control point is pushed 200 to 600 px sideways by control and sits at the
                // vertical midpoint, which bows the path left or right.
                val controlY = startY - (startY - endY) / 2f

                // Quadratic Bezier: at t = 0.5 the point is 0.25 start + 0.5 control + 0.25 end,
                // and it reaches the button centre exactly at t = 1.
                var currentX = (1 - clampedProgress).pow(2) * startX + 2 * (1 - clampedProgress) * clampedProgress * controlX + clampedProgress.pow(2) * endX
                var currentY = (1 - clampedProgress).pow(2) * startY + 2 * (1 - clampedProgress) * clampedProgress * controlY + clampedProgress.pow(2) * endY

                // 🌪 Effect Type 逻辑
                when (data.effectType) {
                    1 -> { // 漩涡（螺旋扭曲）
                        val angle = clampedProgress * data.swirlSpeed * (2 * PI).toFloat()
                        val dx = currentX - endX
                        val dy = currentY - endY
                        currentX = endX + cos(angle) * dx - sin(angle) * dy
                        currentY = endY + dx * sin(angle) + dy * cos(angle)
                    }
                    2 -> { // 量子效果（不规则抖动）
                        val angle = clampedProgress * data.waveFrequency * (2 * PI).toFloat()
                        currentX += cos(angle) * data.waveAmplitude * (1 - clampedProgress)
                        currentY += sin(angle) * data.waveAmplitude * (1 - clampedProgress) * data.control
                    }
                    3 -> { // 加速（越接近按钮越快）
                        val speedFactor = clampedProgress.pow(5)
                        currentX = startX + (endX - startX) * speedFactor
                        currentY = startY + (endY - startY) * speedFactor
                    }
                    4 -> { // 环绕轨道
                        // Orbit: the radius shrinks from 300 px to 0 while the angle makes two
                        // full turns, offset by startOffsetX so particles start at different
                        // phases.
                        val radius = 300f * (1 - clampedProgress)
                        val angle = clampedProgress * (2 * PI).toFloat() * 2 + data.startOffsetX * (2 * PI).toFloat()
                        currentX = endX + cos(angle) * radius
                        currentY = endY + radius * sin(angle)
                    }
                    5 -> { // 随机高频噪声
                        // The jitter amplitude is up to 30 px and fades linearly to zero at the
                        // button.
                        val noiseX = (sin(clampedProgress * 40f) + cos(clampedProgress * 20f)) * 15f * (1 - clampedProgress)
                        val noiseY = (cos(clampedProgress * 50f) - sin(clampedProgress * 25f)) * 15f * (1 - clampedProgress)
                        currentX += noiseX
                        currentY += noiseY
                    }
                    6 -> { // 随机脉冲粒子
                        // Shifts the curve parameter by up to ±0.05 over four cycles of the
                        // flight, so the particle surges and lags along the same Bezier path.
                        val noise = (sin(clampedProgress * (2 * PI).toFloat() * 4f) * 0.05f) // 微分噪声
                        val t = (clampedProgress + noise).coerceIn(0f, 1f)
                        currentX = (1 - t).pow(2) * startX + 2 * (1 - t) * t * controlX + t.pow(2) * endX
                        currentY = (1 - t).pow(2) * startY + 2 * (1 - t) * t * controlY + t.pow(2) * endY
                    }
                    7 -> { // 扭曲波（粒子在飞行过程中形成波浪）
                        // Pulls the point back along the start-to-end direction by up to 120 px;
                        // the offset peaks at t = 0.5 and is zero at both ends.
                        val waveOffset = sin(clampedProgress * PI.toFloat()) * 120f
                        val angle = atan2(endY - startY, endX - startX)
                        currentX -= cos(angle) * waveOffset
                        currentY -= sin(angle) * waveOffset
                    }
                    8 -> { // 撕裂效果
                        // The sign flips every 1/15 of progress, so the point jumps ±30 px
                        // perpendicular to the flight line, shrinking with (1 - t).
                        val tear = if ((clampedProgress * 15f).toInt() % 2 == 0) 30f else -30f
                        val angle = atan2(endY - startY, endX - startX)
                        currentX += cos(angle + (PI / 2).toFloat()) * tear * (1 - clampedProgress)
                        currentY += sin(angle + (PI / 2).toFloat()) * tear * (1 - clampedProgress)
                    }
                    9 -> { // 上下上下螺旋追踪（快速波浪上升）
                        // Three turns of a flattened ellipse, 350 px wide and 80 px tall,
                        // collapsing onto the button; the Bezier result is discarded.
                        val angle = clampedProgress * (2 * PI).toFloat() * 3 + data.startOffsetX * (2 * PI).toFloat()
                        currentX = endX + 350f * (1 - clampedProgress) * cos(angle)
                        currentY = endY + (1 - clampedProgress) * 80f * sin(angle)
                    }
                }

                // 光效颜色与透明度
                val particleAlpha = (1 - clampedProgress * clampedProgress)
                // Alpha 1 - t² stays high early and fades fast late (0.75 at t = 0.5); the radius
                // shrinks linearly to half its starting size.
                val currentSize = data.size * (1 - clampedProgress * 0.5f)

                // The base colour (its hue, or the caller's particleColor) and two hues 120° and
                // 240° on, wrapped by % 360 to stay within the 0 to 360 range that Color.hsv
                // accepts.
                val gradientColor = listOf(
                    data.baseColor.copy(alpha = particleAlpha),
                    Color.hsv((data.hue + 120f) % 360f, 0.85f, 0.95f, particleAlpha),
                    Color.hsv((data.hue + 240f) % 360f, 0.85f, 0.95f, particleAlpha)
                )

                // 使用 currentX/currentY 进行绘制
                drawCircle(
                    center = Offset(currentX, currentY),
                    radius = currentSize,
                    brush = Brush.linearGradient(
                        colors = gradientColor,
                        start = Offset(currentX - currentSize, currentY - currentSize),
                        end = Offset(currentX + currentSize, currentY + currentSize)
                    )
                )
            }
        }
    }
}
