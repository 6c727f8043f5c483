/*
 * Holds one server entry as plain values; only id is fixed, and every other field can be
 * reassigned after construction.
 */
package com.sydetia.idvpn.ui.ext

/**
 * As a data class, equals and hashCode cover all nineteen properties, so reassigning any var
 * changes its hash.
 */
data class ListServersData (
    val id: String,
    var cc: String,
    var country: String,
    var description: String,
    var dualstack: String,
    var endpoint: String,
    var extra: String,
    var hostname: String,
    var ipv4: String,
    var ipv6: String,
    var latency: String,
    var location: String,
    var score: String,
    var speed: String,
    var tcp: Boolean,
    var tport: String,
    var type: String,
    var udp: Boolean,
    var uport: String,
)
