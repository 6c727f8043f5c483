/*
 * Turns a rotation Animatable toward 360 in endless five-second linear cycles, so run suspends
 * until its coroutine is cancelled.
 */
package com.sydetia.idvpn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween

class ScreenDashboardRotationAnimator(private val progressRotation : Animatable<Float, AnimationVector1D>) {
    suspend fun run(){
        // Each cycle jumps back to the starting value instead of reversing.
        progressRotation.animateTo(
            360f,
            infiniteRepeatable(tween(5000, easing = LinearEasing))
        )
    }
}
