/*
 * Shared callback that does nothing; used as the confirm dialog's negative action.
 */
package com.sydetia.idvpn

internal object ScreenServersNoOp: () -> Unit {
    override fun invoke() = Unit
}
