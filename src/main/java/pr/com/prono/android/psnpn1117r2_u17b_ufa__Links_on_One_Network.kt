package pr.com.prono.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// Registers this link as an mDNS (NsdManager) service and browses for others
// of the same service type. Every other instance whose name is exactly 32
// chars long is resolved, and its IPv4 endpoint is handed to `found`.
class psnpn1117r2_u17b_ufa__Links_on_One_Network(
    private val ctx: Context,
    private val found: (instance: String, peer: InetSocketAddress) -> Unit
) {
    private val nsd = ctx.getSystemService(NsdManager::class.java)
    private val service = "_pronal._udp"
    private val sync = Any()
    private var registered: NsdManager.RegistrationListener? = null
    private var browsing: NsdManager.DiscoveryListener? = null
    private var lock: WifiManager.MulticastLock? = null
    /**
     * Resolves run one after another on this thread, each blocking up to 10 seconds, so a peer
     * that never answers delays the ones queued behind it. The thread ends after 10 idle seconds,
     * so a dropped instance leaves none behind.
     */
    private val resolving = ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }
    private var own = ""

    fun register(instance: String, port: Int) {
        stop() // drop any earlier registration and browser first
        synchronized(sync) {
            own = instance
            // Hold the Wi-Fi multicast lock; if it cannot be taken it stays null.
            lock = runCatching {
                (ctx.applicationContext.getSystemService(WifiManager::class.java))
                    .createMulticastLock("psnpn1117r2").apply { setReferenceCounted(false); acquire() }
            }.getOrNull()
            val reg = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(i: NsdServiceInfo) {}
                override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
            }
            val info = NsdServiceInfo().apply {
                serviceName = instance
                serviceType = service
                this.port = port
            }
            // A throwing registration is ignored; the listener is only kept on success.
            runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg) }
                .onSuccess { registered = reg }

            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(t: String) {}
                override fun onServiceFound(i: NsdServiceInfo) {
                    // Skips this link's own registration, which the browser also reports, and any
                    // name not exactly 32 chars long.
                    if (i.serviceName.isNullOrEmpty() || i.serviceName.length != 32 || i.serviceName == own) return
                    resolving.execute { resolve(i) }
                }
                override fun onServiceLost(i: NsdServiceInfo) {}
                override fun onDiscoveryStopped(t: String) {}
                override fun onStartDiscoveryFailed(t: String, e: Int) {}
                override fun onStopDiscoveryFailed(t: String, e: Int) {}
            }
            runCatching { nsd.discoverServices(service, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onSuccess { browsing = listener }
        }
    }

    private fun resolve(i: NsdServiceInfo) {
        val latch = CountDownLatch(1)
        runCatching {
            nsd.resolveService(i, object : NsdManager.ResolveListener {
                override fun onResolveFailed(s: NsdServiceInfo, e: Int) { latch.countDown() }
                override fun onServiceResolved(s: NsdServiceInfo) {
                    val host = s.host
                    // Only IPv4 hosts with a positive port are reported; anything else is dropped
                    // without a call to found.
                    if (host is Inet4Address && s.port > 0) {
                        // Caught so a throwing callback still reaches countDown below instead of
                        // holding this thread for the full timeout.
                        runCatching { found(s.serviceName, InetSocketAddress(host, s.port)) }
                    }
                    latch.countDown()
                }
            })
        }.onFailure { latch.countDown() }
        // Wait at most 10 seconds for a resolve callback.
        latch.await(10, TimeUnit.SECONDS)
    }

    fun stop() {
        synchronized(sync) {
            // Each call is caught on its own so one failure still lets the rest of the teardown
            // run.
            registered?.let { runCatching { nsd.unregisterService(it) } }
            browsing?.let { runCatching { nsd.stopServiceDiscovery(it) } }
            // Cleared even if the calls above failed, so the next register starts from nothing.
            registered = null; browsing = null
            runCatching { lock?.release() }; lock = null
        }
    }
}
