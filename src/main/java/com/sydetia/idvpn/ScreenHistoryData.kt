/*
 * Pairs a listed server with a Long time value and a uuid string.
 */
package com.sydetia.idvpn

import com.sydetia.idvpn.ui.ext.ListServersData

data class ScreenHistoryData(
    val server: ListServersData,
    val time: Long,
    val uuid: String,
)
