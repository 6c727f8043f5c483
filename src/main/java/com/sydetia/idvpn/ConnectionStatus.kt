/*
 * Three connection states: in progress, stopped, or connected.
 */
package com.sydetia.idvpn

enum class ConnectionStatus {
    CONNECTING,
    STOP,
    SUCCESS
}
