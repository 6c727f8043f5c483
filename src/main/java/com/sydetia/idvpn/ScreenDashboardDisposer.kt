/*
 * Cleans up a dashboard effect when it is disposed: cancels whatever job the shared reference
 * holds at that moment, then unregisters the broadcast receiver.
 */
package com.sydetia.idvpn

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class ScreenDashboardDisposer(
    private val job: Ref.ObjectRef<Job?>,
    private val context: Context,
    private val receiver: ScreenDashboardReceiver
) : DisposableEffectResult {
    override fun dispose() {
        job.element?.cancel()
        context.unregisterReceiver(receiver)
    }
}
