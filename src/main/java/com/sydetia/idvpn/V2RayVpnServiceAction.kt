/*
 * Holds a single top-level string constant naming the VPN connect action.
 */
package com.sydetia.idvpn

const val ACTION_V2RAY_VPN_CONNECT = "com.sydetia.v2ray.connect"
