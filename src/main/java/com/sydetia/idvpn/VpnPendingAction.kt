/*
 * Enumerates three pending-action choices, with no behavior attached to them here.
 */
package com.sydetia.idvpn

enum class VpnPendingAction {
    MAIN, NONE, SHARE
}
