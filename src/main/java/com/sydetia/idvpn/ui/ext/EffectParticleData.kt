package com.sydetia.idvpn.ui.ext

import androidx.compose.ui.graphics.Color

/**
 * Data class, so equals and copy compare and take all twelve fields together.
 */
data class EffectParticleData(
val color: Color,val control:Int,val delay:Float,val effectType:Int,val hue: Float,val size: Float,val speed:Float,val startOffsetX:Float,val startOffsetY:Float,val swirlSpeed:Float,val waveAmplitude:Float, val waveFrequency:Float
)
