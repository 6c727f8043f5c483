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
        // One start at a time; the guard is released by closeSuspending.
        if (!starting.compareAndSet(false, true)) return
        deferred = CompletableDeferred()
        val mtu = intent.getIntExtra("MTU", 1500)
        val ipv4Only = intent.getBooleanExtra("IPV4ONLY", false)
        val ipv6Only = intent.getBooleanExtra("IPV6ONLY", false)
        val bypassLan = Utils.loadPrefs(applicationContext, "DATA-BYPASSLAN") == "true"

        mutex.withLock {
            // Builder's (String, Int) overloads parse through libcore, so the InetAddress ones are used.
            val builder = Builder().setSession(intent.getStringExtra("HOSTNAME") ?: "").setMtu(mtu)
            if (!ipv6Only) {
                builder.addAddress(InetAddress.getByName("10.10.10.2"), 32)
                // With bypass LAN the routes cover every IPv4 block except 10/8, 172.16/12 and 192.168/16.
                val routes = if (bypassLan) "0.0.0.0/5 8.0.0.0/7 11.0.0.0/8 12.0.0.0/6 16.0.0.0/4 32.0.0.0/3 64.0.0.0/2 128.0.0.0/3 160.0.0.0/5 168.0.0.0/6 172.0.0.0/12 172.32.0.0/11 172.64.0.0/10 172.128.0.0/9 173.0.0.0/8 174.0.0.0/7 176.0.0.0/4 192.0.0.0/9 192.128.0.0/11 192.160.0.0/13 192.169.0.0/16 192.170.0.0/15 192.172.0.0/14 192.176.0.0/12 192.192.0.0/10 193.0.0.0/8 194.0.0.0/7 196.0.0.0/6 200.0.0.0/5 208.0.0.0/4 224.0.0.0/3" else "0.0.0.0/0"
                routes.split(" ").forEach { builder.addRoute(InetAddress.getByName(it.substringBefore("/")), it.substringAfter("/").toInt()) }
            }
            if (!ipv4Only) {
                builder.addAddress(InetAddress.getByName("fd10:10:10::2"), 128)
                builder.addRoute(InetAddress.getByName(if (bypassLan) "2000::" else "::"), if (bypassLan) 3 else 0)
            }
            intent.getStringArrayExtra("DNS")?.forEach { builder.addDnsServer(InetAddress.getByName(it)) }

            // Only the apps checked in the app filter go through the tunnel; a package that is not
            // installed any more is skipped.
            if (Utils.loadPrefs(applicationContext, "DATA-APPFILTER") == "true") {
                Utils.loadPrefs(applicationContext, "DATA-DFAPPFILTER").split("•").filter { it.isNotBlank() }.forEach {
                    try { builder.addAllowedApplication(it) } catch (_: Exception) {}
                }
            }

            // establish() gives null when the system holds no tunnel for us; tunFd then stays -1,
            // the state close() already treats as released, and the core still starts.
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
