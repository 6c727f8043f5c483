/*
 * Loops a progress Animatable forever in five-second linear cycles. It heads to 1 when the view
 * model's connection status is STOP and to 0 otherwise.
 */
package com.sydetia.idvpn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween

class ScreenDashboardProgressAnimator(private val view: ScreenDashboardViewModel, private val progressAnimation : Animatable<Float, AnimationVector1D>) {
    suspend fun run(){
        // The status is read only once, when run starts, so a later status change needs run
        // relaunched to switch target.
        if (view.connectionStatus == ConnectionStatus.STOP) {
            progressAnimation.animateTo(
                1f,
                infiniteRepeatable(tween(5000, easing = LinearEasing))
            )
        } else {
            progressAnimation.animateTo(
                0f,
                infiniteRepeatable(tween(5000, easing = LinearEasing))
            )
        }
    }
}
