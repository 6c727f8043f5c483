/*
 * Suspends until the service's deferred completes, returning null when none exists.
 */
package com.sydetia.idvpn

internal suspend fun V2RayVpnService.awaitReady(): Boolean? {
    if (deferred == null) return null
    return deferred?.await()
}
