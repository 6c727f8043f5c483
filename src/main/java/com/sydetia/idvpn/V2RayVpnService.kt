package com.sydetia.idvpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build

import com.sydetia.libv2ray.CoreController
import com.sydetia.t2s.T2s

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The V2Ray tunnel: the TUN interface, the core (startCore) fed by tun2socks (T2s) through the
 * core's local SOCKS inbound. Started by Utils.startV2RayVpn with ACTION_V2RAY_VPN_CONNECT; any
 * other start (Utils.forceStopVpn sends none) closes it.
 */
class V2RayVpnService : VpnService() {
    var deferred: CompletableDeferred<Boolean>? = null
    var controller: CoreController? = null
    val coreCallbackHandler = V2RayVpnServiceCoreCallbackHandler(this)
    val mutex = Mutex()
    val starting = AtomicBoolean(false)
    @Volatile var closing = false
    var tunFd = -1
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    var connectivityManager: ConnectivityManager? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_V2RAY_VPN_CONNECT) scope.launch { start(intent) } else close()
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked the permission.
        Utils.sendMessage(applicationContext, "STOP", "")
        close()
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    fun close() {
        if (closing) return
        closing = true
        scope.launch { closeSuspending() }
    }

    private suspend fun start(intent: Intent) {
        // A connect while a tunnel runs (another server chosen) closes that tunnel, which stops this
        // service, and then comes again to a fresh one.
        if (starting.get() && !closing) {
            closing = true
            closeSuspending()
            startService(intent)
            return
        }
        // One start at a time; the guard is released by closeSuspending.
        if (!starting.compareAndSet(false, true)) return
        deferred = CompletableDeferred()
        val mtu = intent.getIntExtra("MTU", 1500)
        val ipv4Only = intent.getBooleanExtra("IPV4ONLY", false)
        val ipv6Only = intent.getBooleanExtra("IPV6ONLY", false)
        val bypassLan = Utils.loadPrefs(applicationContext, "DATA-BYPASSLAN") == "true"
        val bypassPri = Utils.loadPrefs(applicationContext, "DATA-BYPASSPRI") == "true"
        // Bypass LAN keeps 10/8, 172.16/12, 192.168/16 and 224/3 out of the tunnel; bypass private
        // also the other private and reserved blocks. Either keeps IPv6 to its global space.
        val bypass = (if (bypassLan || bypassPri) LAN_BLOCKS else listOf()) + (if (bypassPri) RESERVED_BLOCKS else listOf())

        mutex.withLock {
            val builder = Builder().setSession(intent.getStringExtra("HOSTNAME") ?: "").setMtu(mtu)
            if (!ipv6Only) {
                builder.addAddress(InetAddress.getByName("10.10.10.2"), 32)
                routesOutside(bypass).forEach { builder.addRoute(InetAddress.getByName(it.substringBefore("/")), it.substringAfter("/").toInt()) }
            }
            if (!ipv4Only) {
                builder.addAddress(InetAddress.getByName("fd10:10:10::2"), 128)
                builder.addRoute(InetAddress.getByName(if (bypass.isEmpty()) "::" else "2000::"), if (bypass.isEmpty()) 0 else 3)
            }
            intent.getStringArrayExtra("DNS")?.forEach { builder.addDnsServer(InetAddress.getByName(it)) }

            // Only the apps checked in the app filter go through the tunnel; a package that is not
            // installed any more is skipped.
            if (Utils.loadPrefs(applicationContext, "DATA-APPFILTER") == "true") {
                Utils.loadPrefs(applicationContext, "DATA-DFAPPFILTER").split("•").filter { it.isNotBlank() }.forEach {
                    try { builder.addAllowedApplication(it) } catch (_: Exception) {}
                }
            }

            // establish() gives null when the app is no longer the prepared VPN; tunFd then stays -1,
            // the state close() treats as released.
            tunFd = builder.establish()?.detachFd() ?: -1
        }

        // Follows the default network so the tunnel's traffic uses it (Android P+, as in close).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            connectivityManager = getSystemService(ConnectivityManager::class.java)
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { setUnderlyingNetworks(arrayOf(network)) }
                override fun onLost(network: Network) { setUnderlyingNetworks(null) }
            }.also { connectivityManager?.registerDefaultNetworkCallback(it) }
        }

        startCore(intent.getStringExtra("CONFIG") ?: "")
        if (awaitReady() == true) {
            T2s.start(tunFd, mtu, "127.0.0.1:10808")
            Utils.sendMessage(applicationContext, "SUCCESS", "Connected")
        }
    }
}

private val LAN_BLOCKS = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/3")
private val RESERVED_BLOCKS = listOf("0.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "192.0.0.0/24", "192.0.2.0/24",
    "192.88.99.0/24", "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24")

/** The fewest IPv4 blocks ("a.b.c.d/n") that cover every address outside the [excluded] blocks. */
private fun routesOutside(excluded: List<String>): List<String> {
    val blocks = excluded.map { c -> c.substringBefore("/").split(".").fold(0L) { a, b -> a * 256 + b.toLong() } to c.substringAfter("/").toInt() }
    val routes = mutableListOf<String>()
    fun cover(base: Long, len: Int) {
        val end = base + (1L shl (32 - len))
        when {
            blocks.any { (b, l) -> l <= len && base shr (32 - l) == b shr (32 - l) } -> {} // inside an excluded block
            blocks.none { (b, _) -> b in base until end } -> routes += (24 downTo 0 step 8).joinToString(".") { "${base shr it and 255}" } + "/$len"
            else -> { cover(base, len + 1); cover((base + end) / 2, len + 1) }
        }
    }
    cover(0, 0)
    return routes
}
