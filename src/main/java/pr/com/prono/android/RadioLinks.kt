/*
 * Finds nearby devices over Bluetooth LE and, once both sides prove their certificates to each
 * other, moves them onto a Wi-Fi Direct group that carries a QUIC link. A fixed-delay cycle
 * restarts advertising of a random four-byte value and scanning for it. Of two devices that see
 * each other, the one with the lower value connects as GATT central to the other's GATT server.
 * Each connection becomes a Session that trades ephemeral P-256 points, then signed proofs binding
 * both points, then, from the side chosen as host, group credentials sealed with AES-GCM under an
 * ECDH-derived key. The candidate ends the Bluetooth session, joins the group and dials the host's
 * listener. Every resulting PeerLink is tracked so the group is left a minute after the last one
 * goes, and shared state such as the server, the hosted group and the pending leave is guarded by
 * the single lock sync.
 */
package pr.com.prono.android

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.os.ParcelUuid

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.collections.ArrayDeque
import kotlin.math.max

/**
 * Owns every radio resource for one NodeDevice; start and stop may be called repeatedly, and the
 * running flag makes each pair take effect once.
 */
class RadioLinks(
    private val ctx: Context,
    private val node: NodeDevice,
) {
    companion object {
        /**
         * The scan filter matches Service, so only devices advertising it ever reach found;
         * Characteristic is the one channel both directions use.
         */
        val Service: UUID = UUID.fromString("92bf1dfd-bfd3-4e48-8cf7-e92801a7a9a1")
        val Characteristic: UUID = UUID.fromString("92bf1dfd-bfd3-4e48-8cf7-e92801a7a9a2")
        /**
         * The standard Client Characteristic Configuration Descriptor; writing the
         * indication-enable value to it lets the server indicate to that central.
         */
        val Cccd: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Message types read from the first byte of each frame; message rejects any other type, so
         * both sides must share these values.
         */
        const val Key = 1
        const val Proof = 2
        const val Group = 3
        const val Reach = 4
        /**
         * Largest message body in bytes, 16 KiB: send drops larger bodies, and feed ends the
         * session when a header announces one.
         */
        const val Body = 16 * 1024
        /**
         * Ten minutes, 600,000 ms, between restarts of advertising and scanning, each of which
         * draws a new tiebreak value.
         */
        private const val Period = 10 * 60 * 1000L
        /**
         * How long, 60,000 ms, the group stays up with no radio link before leave runs.
         */
        private const val Leave = 60_000L

        // The server's address: the hex digest of its certificate.
        val ServerAddress: String by lazy { Hex.of(Hex.sha256(psnpn1117r2_ud9_ufa__The_Certificate.Server)) }

        // The runtime permissions to request, depending on API level.
        fun permissions(): Array<String> {
            // From API 31 the three Bluetooth permissions are requested; from 33 Wi-Fi Direct
            // needs NEARBY_WIFI_DEVICES, while up to 32 fine location is needed. On API 31 or 32
            // all four end up in the list, on 30 only location.
            val list = mutableListOf<String>()
            if (Build.VERSION.SDK_INT >= 31) {
                list += Manifest.permission.BLUETOOTH_SCAN
                list += Manifest.permission.BLUETOOTH_ADVERTISE
                list += Manifest.permission.BLUETOOTH_CONNECT
            }
            if (Build.VERSION.SDK_INT >= 33) list += Manifest.permission.NEARBY_WIFI_DEVICES
            if (Build.VERSION.SDK_INT <= 32) list += Manifest.permission.ACCESS_FINE_LOCATION
            return list.toTypedArray()
        }

        /**
         * True only when every permission from permissions is granted; each API level adds at
         * least one, so the list is never empty.
         */
        fun permitted(ctx: Context): Boolean =
            permissions().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

        // Present and advertising hardware, apart from permission and toggles.
        fun available(ctx: Context): Boolean {
            val pm = ctx.packageManager
            if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false
            if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) return false
            val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
            // If asking about multiple advertisement throws, the check assumes support rather than
            // turning radio links off.
            return runCatching { adapter.isMultipleAdvertisementSupported }.getOrDefault(true)
        }
    }

    /**
     * Two threads run the cycle, server setup, session deadlines, message handling, the delayed
     * leave and the blocking Wi-Fi Direct steps.
     */
    private val work = Executors.newScheduledThreadPool(2)
    private val bluetooth: BluetoothManager? = ctx.getSystemService(BluetoothManager::class.java)
    private val wifiP2p: WifiP2pManager? = ctx.getSystemService(WifiP2pManager::class.java)
    /**
     * Callbacks of this channel arrive on the main looper; it is null when Wi-Fi Direct is missing
     * or initialization throws, and every Wi-Fi Direct step then returns early.
     */
    private val channel: WifiP2pManager.Channel? =
        runCatching { wifiP2p?.initialize(ctx, Looper.getMainLooper(), null) }.getOrNull()
    /**
     * Guards server, characteristic, hosted, joined and leaving, and serializes indications in
     * indicate.
     */
    private val sync = Object()
    private val running = AtomicBoolean(false)
    /**
     * The scheduled renew task, cancelled by stop.
     */
    private var cycle: ScheduledFuture<*>? = null
    private var advertising: AdvertiseCallback? = null
    private var scanning: ScanCallback? = null
    private var server: BluetoothGattServer? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    private var value = ByteArray(4) // current random tiebreak
    /**
     * Peer tiebreak values in hex already connected to, mapped to elapsedRealtime when first
     * tried; found skips these, and renew drops entries older than 30 minutes.
     */
    private val tried = ConcurrentHashMap<String, Long>()
    /**
     * At most one outgoing central session at a time; found returns while it is set, and
     * Session.end clears it.
     */
    @Volatile private var central: Session? = null
    /**
     * Incoming sessions keyed by Bluetooth device address, capped at four by the server callback.
     */
    private val peripheral = ConcurrentHashMap<String, Session>()
    /**
     * Every live PeerLink, hosted or joined; only an empty set lets the pending leave go ahead.
     */
    private val radioLinks = ConcurrentHashMap.newKeySet<PeerLink>()
    /**
     * Pending delayed leave, replaced by scheduleLeave and cancelled by track and leave.
     */
    private var leaving: ScheduledFuture<*>? = null
    /**
     * True while this device is joining or has joined another host's group; ensureGroup refuses to
     * host meanwhile.
     */
    @Volatile private var joined = false

    // The group this device hosts for candidates to join.
    private class Hosted(
        val name: String,
        val passphrase: String,
        val address: String,
        val port: Int,
        val listener: Long,
    )

    /**
     * Set by ensureGroup and cleared by leave; Session.ready reads it to tell the peer whether
     * this device already hosts.
     */
    @Volatile private var hosted: Hosted? = null

    // Location services are checked only up to API 32.
    private fun locationOn(): Boolean {
        // Above API 32 the check is skipped; at or below it, a failed lookup counts as off, so
        // start does nothing.
        if (Build.VERSION.SDK_INT > 32) return true
        return runCatching {
            ctx.getSystemService(LocationManager::class.java).isLocationEnabled
        }.getOrDefault(false)
    }

    // Starts the GATT server and the advertise/scan cycle when Bluetooth can be used.
    fun start() {
        // Each check returns silently, so start must be called again once hardware, permissions,
        // location or the adapter become usable.
        if (!available(ctx) || !permitted(ctx) || !locationOn()) return
        val adapter = bluetooth?.adapter ?: return
        if (!adapter.isEnabled) return
        // Only the first call after a stop passes, so a second start cannot open a second server
        // or cycle.
        if (!running.compareAndSet(false, true)) return
        // The server opens on a worker thread; until it does, server and characteristic are null
        // and incoming sessions cannot indicate.
        work.execute { runCatching { openServer() } }
        // Initial delay 0, so the first advertising and scan start at once; failures in renew are
        // swallowed so the schedule keeps running.
        cycle = work.scheduleWithFixedDelay({
            runCatching { renew() }
        }, 0, Period, TimeUnit.MILLISECONDS)
    }

    // Stops the cycle, the sessions, the server and all radio links.
    fun stop() {
        // Only a running instance stops, so repeated stops do nothing.
        if (!running.compareAndSet(true, false)) return
        // Cancelling first keeps a later renew from restarting advertising; cancel(false) lets a
        // renew already in progress finish.
        cycle?.cancel(false)
        cycle = null
        // Under renew's lock, so a renew that is still starting advertising and scanning
        // finishes before they are stopped here.
        synchronized(this) {
            runCatching { stopAdvert() }
            runCatching { stopScan() }
        }
        // Sessions end before the server closes, so peripheral sessions can still cancel their
        // connections through it.
        central?.end()
        peripheral.values.forEach { it.end() }
        // Cleared under sync so indicate, which reads both under the same lock, sees either the
        // open server or nulls.
        synchronized(sync) {
            runCatching { server?.close() }
            server = null
            characteristic = null
        }
        radioLinks.forEach { it.shutdown() }
        // leave also stops the hosted listener, cancels any pending leave and removes the group.
        leave()
    }

    // Renews the random tiebreak value and restarts advertising and scanning.
    @Synchronized
    private fun renew() {
        // The task can still fire once after stop; this check makes it do nothing.
        if (!running.get()) return
        val adapter = bluetooth?.adapter ?: return
        if (!adapter.isEnabled || !permitted(ctx)) return
        // Old advertising and scanning stop before new ones start, so only one callback of each
        // kind stays registered.
        stopAdvert()
        stopScan()
        // A fresh value each period means two peers compare anew, and the hex key recorded in
        // tried changes too.
        value = Hex.random(4)
        val now = android.os.SystemClock.elapsedRealtime()
        // 30 * 60 * 1000 ms is 30 minutes: an entry tried at 1,000,000 ms elapsed is dropped once
        // now passes 2,800,000.
        tried.entries.removeIf { now - it.value > 30 * 60 * 1000L }

        // Start failures are ignored; the object only serves to stop this advertisement later.
        val advCb = object : AdvertiseCallback() {}
        // The advertisement carries the service UUID for the peers' scan filter, and the scan
        // response carries the four-byte value that found reads; no device name is sent.
        adapter.bluetoothLeAdvertiser?.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setConnectable(true)
                .build(),
            AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(Service))
                .build(),
            AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceData(ParcelUuid(Service), value)
                .build(),
            advCb,
        )
        advertising = advCb

        // Single and batched results both pass through found, which does all the filtering.
        val scanCb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = found(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach(::found)
            }
        }
        // Filtering on the service UUID keeps unrelated devices out; low-power mode trades
        // discovery speed for battery.
        adapter.bluetoothLeScanner?.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(Service)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
            scanCb,
        )
        scanning = scanCb
    }

    private fun stopAdvert() {
        // Stop failures are ignored, since the adapter may already be off.
        advertising?.let { runCatching { bluetooth?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) } }
        advertising = null
    }

    private fun stopScan() {
        scanning?.let { runCatching { bluetooth?.adapter?.bluetoothLeScanner?.stopScan(it) } }
        scanning = null
    }

    // The device whose service data is lower connects to the other's peripheral.
    private fun lower(a: ByteArray, b: ByteArray): Boolean {
        // Compares the bytes as unsigned, most significant first: a = 10 20 00 00 and b = 10 80 00
        // 00 first differ at index 1, and 0x20 < 0x80 gives true. Read as signed, 0x80 would be
        // negative and reverse that. Equal values give false on both sides, so neither connects.
        for (i in 0 until 4) {
            val x = a[i].toInt() and 0xFF
            val y = b[i].toInt() and 0xFF
            if (x != y) return x < y
        }
        return false
    }

    @SuppressLint("MissingPermission")
    private fun found(r: ScanResult) {
        // Results arriving while a central session is open are dropped.
        if (!running.get() || central != null) return
        val data = r.scanRecord?.getServiceData(ParcelUuid(Service)) ?: return
        // This device connects only when its own value is lower, so for a pair that see each other
        // exactly one side initiates.
        if (data.size != 4 || !lower(value, data)) return
        val key = Hex.of(data)
        // putIfAbsent tests and records in one step, so a value reported twice in quick results
        // triggers only one connection.
        if (tried.putIfAbsent(key, android.os.SystemClock.elapsedRealtime()) != null) return

        val session = Session(isCentral = true, device = r.device)
        // Published before connecting, so concurrent results stop at the central check above.
        central = session
        session.gatt = runCatching {
            r.device.connectGatt(ctx, false, session.callback, BluetoothDevice.TRANSPORT_LE)
        }.getOrNull() ?: run {
            central = null
            return
        }
        // Whatever happens, the session ends 40 seconds from now.
        session.deadline()
    }

    @SuppressLint("MissingPermission")
    private fun openServer() {
        // Indicate lets the server push to a central with confirmation, and write lets the central
        // push to the server.
        val characteristic = BluetoothGattCharacteristic(
            Characteristic,
            BluetoothGattCharacteristic.PROPERTY_INDICATE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // The central writes this descriptor to enable indications, and that write triggers ready
        // on this side.
        characteristic.addDescriptor(
            BluetoothGattDescriptor(
                Cccd,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        val service = BluetoothGattService(Service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)

        val callback = object : BluetoothGattServerCallback() {
            override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // At most four incoming sessions; a fifth connection gets no session, so its
                    // writes are acknowledged and ignored.
                    if (peripheral.size >= 4) return
                    if (!running.get()) return
                    // A repeated connect event for a known address keeps the existing session.
                    if (peripheral.containsKey(device.address)) return
                    val session = Session(isCentral = false, device = device)
                    session.deadline()
                    peripheral.putIfAbsent(device.address, session)
                } else {
                    // Any other state drops the session; close is false because the link is
                    // already down and needs no cancelConnection.
                    peripheral.remove(device.address)?.end(false)
                }
            }

            override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
                // The negotiated MTU sets the chunk size of later sends from this session.
                peripheral[device.address]?.mtu = mtu
            }

            override fun onDescriptorWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                descriptor: BluetoothGattDescriptor,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray?,
            ) {
                // The response goes out first so the central's descriptor write completes, which
                // calls ready on its side as well.
                if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                // An indication-enable means this device may now send its first message.
                peripheral[device.address]?.ready()
            }

            override fun onCharacteristicWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                c: BluetoothGattCharacteristic,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray?,
            ) {
                // Each write is answered first, then its bytes are appended to that session's
                // inbox.
                if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                if (value != null) peripheral[device.address]?.feed(value)
            }

            override fun onNotificationSent(device: BluetoothDevice, status: Int) {
                // flow control: the outbox sends the next frame only after
                // confirmation of the previous one
                peripheral[device.address]?.sent()
            }
        }
        // If the server cannot be opened, server stays null and nothing else changes.
        val gattServer = bluetooth?.openGattServer(ctx, callback) ?: return
        gattServer.addService(service)
        // Published together under sync, so indicate never sees one without the other.
        synchronized(sync) {
            this.server = gattServer
            this.characteristic = characteristic
        }
    }

    // Wi-Fi Direct

    @SuppressLint("MissingPermission")
    private fun await(start: (WifiP2pManager.ActionListener) -> Unit): Boolean {
        // Blocks the caller until the listener fires or 15 seconds pass, and a timeout returns
        // false like a failure. The listener runs on the channel's main looper, so this must not
        // be called on the main thread.
        val latch = CountDownLatch(1)
        var ok = false
        start(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                ok = true; latch.countDown()
            }
            override fun onFailure(reason: Int) = latch.countDown()
        })
        latch.await(15, TimeUnit.SECONDS)
        return ok
    }

    /**
     * Polls the connection info until a group has formed in the wanted role and returns the
     * owner's IPv4 address, or null after the given seconds. Each poll waits up to 5 seconds for
     * its answer, then 500 ms, so quick answers mean a poll about every half second.
     */
    @SuppressLint("MissingPermission")
    private fun groupOwner(wantOwner: Boolean, seconds: Int): String? {
        val p2p = wifiP2p ?: return null
        val ch = channel ?: return null
        val deadline = android.os.SystemClock.elapsedRealtime() + seconds * 1000L
        while (android.os.SystemClock.elapsedRealtime() < deadline) {
            val latch = CountDownLatch(1)
            var result: String? = null
            p2p.requestConnectionInfo(ch) { info ->
                if (info != null && info.groupFormed && info.isGroupOwner == wantOwner) {
                    // The owner's address is returned even when this device is the client; join
                    // uses it only as a success signal.
                    result = (info.groupOwnerAddress as? Inet4Address)?.hostAddress
                }
                latch.countDown()
            }
            latch.await(5, TimeUnit.SECONDS)
            if (result != null) return result
            Thread.sleep(500)
        }
        return null
    }

    // A Wi-Fi Direct config with the given network name and passphrase.
    private fun config(name: String, pass: String): WifiP2pConfig = WifiP2pConfig.Builder()
        .setNetworkName(name)
        .setPassphrase(pass)
        .build()

    private fun alnum(n: Int): String {
        // Sixty-two letters and digits; each random byte picks one by remainder, so byte 0xFF
        // (255) gives 255 % 62 = 7, the letter H.
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return Hex.random(n).joinToString("") { chars[(it.toInt() and 0xFF) % chars.length].toString() }
    }

    // Hosts a Wi-Fi Direct group with a QUIC listener, at most one at a time.
    @SuppressLint("MissingPermission")
    private fun ensureGroup(): Hosted? {
        // The whole setup runs under sync, so two sessions settling at once share one group
        // instead of creating two.
        synchronized(sync) {
            // An existing group is reused for every further candidate.
            hosted?.let { return it }
            val p2p = wifiP2p ?: return null
            val ch = channel ?: return null
            // A device joining someone else's group does not host.
            if (joined) return null
            // Any old group is removed first, whatever the outcome.
            await { p2p.removeGroup(ch, it) }
            // Eight random characters follow the prefix, and group on the candidate side rejects
            // names without it.
            val name = "DIRECT-pr${alnum(8)}" // must start with "DIRECT-"
            // Twenty characters, inside the 8 to 63 range that group checks on the other side.
            val passphrase = alnum(20)
            if (!await { p2p.createGroup(ch, config(name, passphrase), it) }) return null
            // The owner's own IPv4 address, sent to the candidate as the dial target; without it
            // the new group is torn down.
            val address = groupOwner(true, 15) ?: run {
                await { p2p.removeGroup(ch, it) }
                return null
            }
            // A socket is bound and released only to learn a free local port for the listener.
            val port = psnpn1117r2_u17b_uf9__Links_Across_the_Internet.bind().use { it.localPort }
            val listener = runCatching {
                // Each incoming connection becomes a tracked PeerLink, which also cancels the
                // pending leave.
                psnpn1117r2_quic.listenOn(port) { conn -> track(PeerLink(node, conn, false, false, true)) }
            }.getOrNull() ?: run {
                await { p2p.removeGroup(ch, it) }
                return null
            }
            val fresh = Hosted(name, passphrase, address, port, listener)
            hosted = fresh
            // The idle countdown starts now, so a group nobody dials into is left after 60
            // seconds.
            scheduleLeave()
            return fresh
        }
    }

    // Connects as a candidate to the host's group, then dials its QUIC listener.
    @SuppressLint("MissingPermission")
    private fun join(name: String, pass: String, address: String, port: Int) {
        val p2p = wifiP2p ?: return
        val ch = channel ?: return
        // A host that already carries links keeps its group and ignores the invitation; an idle
        // host drops its group first, and joined then blocks hosting until this attempt ends.
        synchronized(sync) {
            if (hosted != null && radioLinks.isNotEmpty()) return
            if (hosted != null) leave()
            joined = true
        }
        // Clears any leftover group before connecting as a client.
        await { p2p.removeGroup(ch, it) }
        // Connecting waits up to 15 seconds, then forming as a client up to 20; either failure
        // resets joined and removes the group.
        if (!await { p2p.connect(ch, config(name, pass), it) } || groupOwner(false, 20) == null) {
            synchronized(sync) { joined = false }
            await { p2p.removeGroup(ch, it) }
            return
        }
        val conn = runCatching {
            // Dials the address and port the host sent; the link is tracked as it is created,
            // before the proof wait below.
            psnpn1117r2_quic.dial(InetSocketAddress(address, port), 0) { c ->
                track(PeerLink(node, c, true, false, true))
            }
        }.getOrNull()
        // A link not proven within 15,000 ms is shut down, and leave is only scheduled, so a link
        // tracked within the next minute keeps the group.
        if (conn == null || !conn.waitProven(15_000)) {
            conn?.shutdown()
            scheduleLeave()
        }
    }

    /**
     * Registers a link and cancels any pending leave; when the last link goes, a new 60-second
     * countdown starts.
     */
    private fun track(l: PeerLink): PeerLink {
        radioLinks += l
        synchronized(sync) { leaving?.cancel(false); leaving = null }
        l.onGone {
            radioLinks -= l
            if (radioLinks.isEmpty()) scheduleLeave()
        }
        return l
    }

    // Leaves the group after a delay if no radio link remains by then.
    private fun scheduleLeave() {
        synchronized(sync) {
            leaving?.cancel(false)
            // The task checks again when it fires, so a link tracked during the minute keeps the
            // group up.
            leaving = work.schedule({ if (radioLinks.isEmpty()) leave() }, Leave, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Clears hosting and joining state under sync, then removes the group outside the lock without
     * waiting for the result.
     */
    private fun leave() {
        val p2p = wifiP2p
        val ch = channel
        synchronized(sync) {
            hosted?.let { runCatching { psnpn1117r2_quic.stopListening(it.listener) } }
            hosted = null
            joined = false
            leaving?.cancel(false)
            leaving = null
        }
        if (p2p != null && ch != null) runCatching { p2p.removeGroup(ch, null) }
    }

    /**
     * Shuts down every tracked link, leaving the sessions and the group as they are.
     */
    fun shutdownLinks() {
        radioLinks.forEach { it.shutdown() }
    }

    // One Bluetooth exchange with a nearby device, as central or peripheral.
    inner class Session(val isCentral: Boolean, val device: BluetoothDevice) {
        /**
         * A fresh P-256 key pair per session; both proofs sign its public point and the group key
         * is derived from it, so nothing carries over between sessions.
         */
        private val kp: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private val ownPoint: ByteArray = EcdsaP256Codec.point(kp.public as ECPublicKey)
        /**
         * Set once when the peer's Key arrives; a second Key ends the session.
         */
        private var peerPoint: ByteArray? = null
        /**
         * Hex SHA-256 of the peer's certificate point, set only after its proof passes; being set
         * marks the peer as verified.
         */
        private var peerAddress: String? = null
        var gatt: BluetoothGatt? = null
        var ch: BluetoothGattCharacteristic? = null
        /**
         * Starts at 23, the default ATT MTU, which gives 20-byte chunks until a larger MTU is
         * negotiated.
         */
        @Volatile var mtu = 23

        /**
         * Whether this device hosted when it sent Key; host compares it with the peer's flag.
         */
        private var ownHosting = false
        private var peerHosting = false
        /**
         * One-shot flags guarded by lock, so each message is sent or accepted at most once per
         * session.
         */
        private var reachAnswered = false
        private var keySent = false
        private var proofSent = false
        private var groupSent = false
        /**
         * Set after answering Reach, so the session ends as soon as the outbox is empty.
         */
        private var closing = false

        /**
         * Holds bytes of a frame that has not fully arrived; feed keeps only the unparsed
         * remainder here.
         */
        private val inbox = ByteArrayOutputStream()
        /**
         * Whole frames not yet handled, and whether a task is handling them.
         */
        private val pending = ArrayDeque<Pair<Int, ByteArray>>()
        private var handling = false
        private val outbox = ArrayDeque<ByteArray>()
        /**
         * Set once by end; after that, pump sends nothing and ready returns.
         */
        private val done = AtomicBoolean(false)
        private var sending = false // one write/indication at a time keeps order
        private val lock = Object()

        /**
         * Ends the session 40 seconds after it starts, finished or not; end acts only once, so an
         * earlier end is unaffected.
         */
        fun deadline() {
            work.schedule({ end() }, 40, TimeUnit.SECONDS)
        }

        // Central: GATT ready (indication enabled). Peripheral: the descriptor write request.
        fun ready() {
            // The central calls this from onDescriptorWrite and the peripheral from the descriptor
            // write request; keySent makes only the first call count.
            synchronized(lock) {
                if (keySent || done.get()) return
                keySent = true
                // Snapshot of hosting when Key is sent; host later uses this recorded value, not
                // the current one.
                ownHosting = hosted != null
            }
            send(Key, J.o("point", Hex.b64(ownPoint), "hosting", ownHosting))
            // The peer's Key may already be in, and then the proof goes out right away.
            maybeProof()
        }

        private fun send(type: Int, body: Any) {
            val json = Hex.utf8(J.stringify(body))
            // Oversized bodies are dropped without ending the session.
            if (json.size > Body) return
            val framed = PeerLink.frame(type, json)
            // Leaves three bytes per packet for the ATT header: MTU 517 gives 514-byte chunks and
            // MTU 23 gives 20, so a 1,000-byte frame at MTU 23 becomes 50 chunks.
            val chunk = max(20, mtu - 3)
            // All chunks of one message enter the outbox together under lock, so messages queued
            // from two threads do not interleave.
            synchronized(lock) {
                var i = 0
                while (i < framed.size) {
                    outbox += framed.copyOfRange(i, minOf(framed.size, i + chunk))
                    i += chunk
                }
            }
            pump()
        }

        /**
         * Sends the head of the outbox unless a send is in flight; its completion calls sent,
         * which clears the flag and pumps again.
         */
        private fun pump() {
            val next: ByteArray?
            val quit: Boolean
            synchronized(lock) {
                if (sending || done.get()) return
                next = outbox.removeFirstOrNull()
                sending = next != null
                // Quits only when nothing waits and the session is closing, so the last queued
                // message goes out first.
                quit = next == null && closing
            }
            if (next == null) {
                if (quit) end()
                return
            }
            val ok = runCatching { if (isCentral) write(next) else indicate(next) }.getOrDefault(false)
            // A failed start or a throwing call ends the session without retry.
            if (!ok) end()
        }

        // Continue after the outgoing write completed or an indication was confirmed.
        fun sent() {
            // Reached from onCharacteristicWrite on the central and from onNotificationSent on the
            // peripheral.
            synchronized(lock) { sending = false }
            pump()
        }

        @SuppressLint("MissingPermission")
        private fun write(b: ByteArray): Boolean {
            val g = gatt ?: return false
            val c = ch ?: return false
            // From API 33 the call returns a status code; before that, the characteristic's value
            // is set first and a boolean comes back.
            return if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(c, b, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run { c.value = b; c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; g.writeCharacteristic(c) }
            }
        }

        @SuppressLint("MissingPermission")
        private fun indicate(b: ByteArray): Boolean {
            // Holding sync keeps stop from closing the server mid-call, and on older APIs keeps
            // sessions sharing the one characteristic from overwriting its value between set and
            // notify.
            synchronized(this@RadioLinks.sync) {
                val s = this@RadioLinks.server ?: return false
                val c = this@RadioLinks.characteristic ?: return false
                return if (Build.VERSION.SDK_INT >= 33) {
                    // true asks for an indication, whose confirmation arrives in
                    // onNotificationSent.
                    s.notifyCharacteristicChanged(device, c, true, b) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run { c.value = b; s.notifyCharacteristicChanged(device, c, true) }
                }
            }
        }

        fun feed(v: ByteArray) {
            val frames = ArrayList<Pair<Int, ByteArray>>()
            synchronized(lock) {
                inbox.write(v)
                val buf = inbox.toByteArray()
                var offset = 0
                // Each frame has a five-byte header, one type byte then a four-byte big-endian
                // length; fewer than five bytes left means the header is incomplete.
                while (buf.size - offset >= 5) {
                    val size = ((buf[offset + 1].toInt() and 0xFF) shl 24) or
                        ((buf[offset + 2].toInt() and 0xFF) shl 16) or
                        ((buf[offset + 3].toInt() and 0xFF) shl 8) or
                        (buf[offset + 4].toInt() and 0xFF)
                    // A first length byte of 0x80 or more makes size negative. Either case ends
                    // the session on a worker thread, and nothing from this call is delivered.
                    if (size < 0 || size > Body) {
                        work.execute { end() }
                        return
                    }
                    // A partial body waits for more writes: with length bytes 00 00 01 00 the size
                    // is 256, so 261 bytes from offset must be buffered.
                    if (buf.size - offset - 5 < size) break
                    frames += buf[offset].toInt() and 0xFF to buf.copyOfRange(offset + 5, offset + 5 + size)
                    offset += 5 + size
                }
                // Only the unparsed tail stays, so no frame is handed out twice.
                inbox.reset()
                inbox.write(buf, offset, buf.size - offset)
                pending.addAll(frames)
                if (handling || pending.isEmpty()) return
                handling = true
            }
            // Handled outside lock and off the Bluetooth callback, by one task at a time in
            // arrival order, so a Group never overtakes the Proof before it; any exception in a
            // message ends the session.
            work.execute {
                while (true) {
                    val (type, body) = synchronized(lock) {
                        pending.removeFirstOrNull() ?: run { handling = false; null }
                    } ?: break
                    runCatching { message(type, body) }.onFailure { end() }
                }
            }
        }

        private fun message(type: Int, body: ByteArray) {
            // error throws, and the runCatching in feed turns each such failure into end.
            val m = J.obj(J.parseBytes(body)) ?: error("body")
            when (type) {
                Key -> {
                    val point = Hex.unb64(J.str(m["point"])) ?: error("point")
                    // Accepts only a 65-byte point that EcdsaP256Codec.publicKey accepts.
                    if (point.size != 65 || EcdsaP256Codec.publicKey(point) == null) error("point")
                    synchronized(lock) {
                        if (peerPoint != null) error("twice")
                        peerPoint = point
                        // Anything but the boolean true, a missing field included, counts as not
                        // hosting.
                        peerHosting = m["hosting"] == true
                    }
                    // Our own Key may already be out, so the proof can go now.
                    maybeProof()
                }
                Proof -> proof(m)
                Group -> group(m)
                Reach -> reach(m)
                else -> error("type")
            }
        }

        private fun reach(m: Map<String, Any?>) {
            // Only a peripheral answers Reach.
            if (isCentral) error("role")
            val fresh = Hex.unb64(J.str(m["fresh"]))
            val cert = node.certStatement
            // fresh must be 32 bytes, and this node must hold a certificate statement.
            if (fresh == null || fresh.size != 32 || cert == null) error("fresh")
            synchronized(lock) {
                if (reachAnswered) error("twice")
                reachAnswered = true
                // Answered once; closing makes pump end the session after the answer goes out.
                closing = true
            }
            // The signed answer echoes fresh, states whether node.linked reports the server
            // address, and carries node.now() and the certificate.
            val assertion = Hex.utf8(
                J.stringify(
                    J.o(
                        "kind", "reach", "fresh", Hex.b64(fresh),
                        "reached", node.linked(ServerAddress),
                        "big_date", node.now(), "cert", cert,
                    ),
                ),
            )
            send(Reach, psnpn1117r2_signed(assertion, node.sign(assertion)))
        }

        private fun points(): Pair<ByteArray, ByteArray>? {
            // Null until the peer's Key is in.
            val peer = synchronized(lock) { peerPoint } ?: return null
            // Always ordered central first, so both sides sign and check the same pair.
            return if (isCentral) ownPoint to peer else peer to ownPoint
        }

        @SuppressLint("MissingPermission")
        private fun maybeProof() {
            // Without a certificate statement no proof is sent, and the session runs out at its
            // deadline.
            val cert = node.certStatement ?: return
            synchronized(lock) {
                // Both Keys must be exchanged; proofSent keeps it one-shot though ready and the
                // Key handler both call this.
                if (!keySent || peerPoint == null || proofSent) return
                proofSent = true
            }
            val (central, peripheral) = points() ?: return
            val role = if (isCentral) "central" else "peripheral"
            // The proof names this side's role and both ephemeral points, tying the signature to
            // this one session.
            val assertion = Hex.utf8(
                J.stringify(
                    J.o(
                        "kind", "radio_proof", "role", role,
                        "central", Hex.b64(central), "peripheral", Hex.b64(peripheral), "cert", cert,
                    ),
                ),
            )
            send(Proof, psnpn1117r2_signed(assertion, node.sign(assertion)))
            // If the peer's proof already passed, this may go on to send the group.
            settle()
        }

        private fun proof(m: Map<String, Any?>) {
            // stated is the signed assertion, whose cert field gives the peer's certificate.
            val stated = Hex.unb64(J.str(m["signed"])) ?: error("size")
            if (stated.size > Body) error("size")
            val cert = psnpn1117r2_ud9_ufa__The_Certificate.certificate(J.get(J.parseBytes(stated), "cert"))
            // The certificate must parse, must not be pronal, and must be usable at the node's
            // current time.
            if (cert == null || cert.pronal || !psnpn1117r2_ud9_ufa__The_Certificate.usable(cert, node.now())) error("cert")
            // The signature is checked against the certificate's point for kind radio_proof; a
            // null result ends the session.
            val signed = psnpn1117r2_ud9_ufa__The_Certificate.check(m, cert.point, "radio_proof") ?: error("signature")
            // A proof arriving before the peer's Key fails here.
            val (central, peripheral) = points() ?: error("order")
            val peerRole = if (isCentral) "peripheral" else "central"
            // The peer must claim the opposite role and the same two points, so a proof replayed
            // from another session or reflected back fails.
            if (J.str(signed["role"]) != peerRole) error("role")
            if (J.str(signed["central"]) != Hex.b64(central) ||
                J.str(signed["peripheral"]) != Hex.b64(peripheral)
            ) error("points")
            val address = Hex.of(Hex.sha256(cert.point))
            // A peer with this node's own address, or one already linked, is rejected.
            if (address == node.address || node.linked(address)) error("linked")
            synchronized(lock) { peerAddress = address }
            settle()
        }

        private fun deriveAesKey(): SecretKeySpec {
            // Only reached once Key and proof are both in, so peerPoint is set.
            val pub = EcdsaP256Codec.publicKey(synchronized(lock) { peerPoint }!!)
            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(kp.private)
            ka.doPhase(pub, true)
            // Each side combines its own private key with the other's point to get the same
            // secret; SHA-256 makes it a 32-byte AES-256 key.
            val shared = ka.generateSecret()
            val hash = Hex.sha256(shared)
            return SecretKeySpec(hash, "AES")
        }

        private fun host(): Boolean {
            val peer = synchronized(lock) { peerAddress } ?: return false
            // If exactly one side hosts, it stays host; otherwise the smaller address string
            // hosts, so own "3a…" against peer "c1…" makes this side host. Both sides reach
            // opposite answers from the same inputs.
            return if (ownHosting != peerHosting) ownHosting else (node.address < peer)
        }

        @SuppressLint("MissingPermission")
        private fun settle() {
            // Needs our proof sent and the peer's proof accepted; settle runs after each, and only
            // the later call passes.
            val settled = synchronized(lock) { proofSent && peerAddress != null }
            if (!settled) return
            if (!host()) return // the host pushes; the candidate waits
            // groupSent keeps the group from being offered twice.
            synchronized(lock) {
                if (groupSent) return
                groupSent = true
            }
            // Reuses or creates the hosted group; this can block while Wi-Fi Direct responds.
            val hosted = ensureGroup() ?: error("group")
            // A fresh 12-byte nonce per message, sent alongside the ciphertext.
            val nonce = Hex.random(12)
            val json = Hex.utf8(
                J.stringify(
                    J.o(
                        "name", hosted.name, "passphrase", hosted.passphrase,
                        "address", hosted.address, "port", hosted.port.toLong(),
                    ),
                ),
            )
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // 128-bit tag; decryption on the candidate fails unless both derived the same key.
                init(Cipher.ENCRYPT_MODE, deriveAesKey(), GCMParameterSpec(128, nonce))
            }
            val sealed = cipher.doFinal(json)
            send(Group, J.o("nonce", Hex.b64(nonce), "sealed", Hex.b64(sealed)))
        }

        private fun group(m: Map<String, Any?>) {
            val peer = synchronized(lock) { peerAddress }
            if (peer == null || host()) error("order")
            val nonce = Hex.unb64(J.str(m["nonce"])) ?: error("nonce")
            val sealed = Hex.unb64(J.str(m["sealed"])) ?: error("sealed")
            // Only 12-byte nonces are accepted, matching what settle sends.
            if (nonce.size != 12) error("nonce")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, deriveAesKey(), GCMParameterSpec(128, nonce))
            }
            // Throws if the tag does not verify, which ends the session.
            val plain = cipher.doFinal(sealed)
            val got = J.obj(J.parseBytes(plain)) ?: error("group")
            val name = J.str(got["name"]) ?: error("name")
            val passphrase = J.str(got["passphrase"]) ?: error("passphrase")
            val address = J.str(got["address"]) ?: error("address")
            val port = J.num(got["port"])?.toInt() ?: error("port")
            // The 8 to 63 passphrase length is the WPA2 passphrase range, and the port must be a
            // valid port number.
            if (!name.startsWith("DIRECT-") || passphrase.length !in 8..63 || port !in 1..65535) error("group")
            end() // the Bluetooth session is closed before joining the group
            // join blocks while connecting, so it runs on the worker thread that handled this
            // message.
            join(name, passphrase, address, port)
        }

        fun end(close: Boolean = true) {
            // Only the first call acts.
            if (!done.compareAndSet(false, true)) return
            if (isCentral) {
                // Clears the slot only if it still holds this session, so a newer central session
                // is kept.
                if (this@RadioLinks.central === this) this@RadioLinks.central = null
                runCatching { gatt?.disconnect() }
                runCatching { gatt?.close() }
            } else {
                // The two-argument remove likewise leaves a newer session for the same address in
                // place.
                this@RadioLinks.peripheral.remove(device.address, this)
                if (close) {
                    // Drops the link from the server side unless it is already down.
                    runCatching { this@RadioLinks.server?.cancelConnection(device) }
                }
            }
        }

        // Central GATT callback.
        val callback = object : BluetoothGattCallback() {
            @SuppressLint("MissingPermission")
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // 517 is the largest ATT MTU; any state other than connected ends the session.
                if (newState == BluetoothProfile.STATE_CONNECTED) g.requestMtu(517) else end(false)
            }

            @SuppressLint("MissingPermission")
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                this@Session.mtu = mtu
                g.discoverServices()
            }

            @SuppressLint("MissingPermission")
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val c = g.getService(Service)?.getCharacteristic(Characteristic)
                val descriptor = c?.getDescriptor(Cccd)
                // A peer without the service, characteristic or descriptor ends the session.
                if (c == null || descriptor == null) return end()
                ch = c
                // Indications must be enabled locally as well as through the remote descriptor
                // write.
                g.setCharacteristicNotification(c, true)
                if (Build.VERSION.SDK_INT >= 33) {
                    g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        g.writeDescriptor(descriptor)
                    }
                }
            }

            @SuppressLint("MissingPermission")
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                // Called whatever the status; this side then sends its Key.
                ready()
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                sent()
            }

            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
                feed(value)
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                // On API 33 and above the other overload receives the value, so the guard keeps
                // each indication from being fed twice.
                if (Build.VERSION.SDK_INT < 33) c.value?.let { feed(it) }
            }
        }
    }
}
