/*
 * No-op negative-button callback; cancelling the delete dialog changes nothing.
 */
package com.sydetia.idvpn

internal object CancelDeleteAction : () -> Unit {
    override fun invoke() {}
}
