package com.sydetia.idvpn.ui.ext

import androidx.compose.ui.graphics.Color

/** 特效：爆炸（碎片） */
data class EffectExplosionData(
    val angle: Float,
    val color: Color,
    val size: Float,
    val speed: Float
)
