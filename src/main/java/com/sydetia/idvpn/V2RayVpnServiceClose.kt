package com.sydetia.idvpn

import android.app.Service
import android.os.Build

import com.sydetia.t2s.T2s

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// ===== Close (hard stop) =====
internal suspend fun V2RayVpnService.closeSuspending() {
    // Every stop step swallows its own exception so one failure never skips the rest, and the
    // finally block resets the guards even if the lock wait is cancelled.
    try {
        // ---- Desregistrar callback de red (Android P+) ----
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Runs outside the mutex, so the callback is dropped even while a start holds the
            // lock.
            try {
                networkCallback?.let { cb ->
                    connectivityManager?.unregisterNetworkCallback(cb)
                }
                networkCallback = null
            } catch (_: Exception) {
                // ignorar si ya no está registrado
            }
        }

        // ---- Cerrar recursos estrictamente serializados ----
        mutex.withLock {
            // Detener T2s
            try {
                T2s.stop()
            } catch (_: Exception) {
                // no propagar
            }

            // Detener el core Xray
            try {
                controller?.stopLoop()
            } catch (_: Exception) {
                // ignorar fallos de parada del core
            }
            // Cleared even when stopLoop throws, so a later start always builds a fresh
            // controller.
            controller = null

            // Terminar el servicio foreground y marcarlo para parar
            try {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
            } catch (_: Exception) {
            }
            try {
                stopSelf()
            } catch (_: Exception) {
            }

            // Pequeño respiro antes de tocar tunFd
            delay(250)

            // Marcar el descriptor de la TUN como liberado
            if (tunFd != -1) {
                tunFd = -1
            }
        }
    } finally {
        // Libera el guard para permitir nuevos inicios tras el close
        starting.set(false)
        // Without resetting both flags here, no new start or close could run after this one.
        closing = false
    }
}
