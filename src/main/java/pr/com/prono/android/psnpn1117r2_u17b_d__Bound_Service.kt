package pr.com.prono.android

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// Bound service answering admitted, signature-checked clients over a Messenger
// on behalf of the running node whose PIN they present.
class psnpn1117r2_u17b_d__Bound_Service : Service() {

    private val thread = HandlerThread("psnpn1117r2").apply { start() }
    private lateinit var messenger: Messenger
    private val work = Executors.newCachedThreadPool()

    override fun onCreate() {
        super.onCreate()
        messenger = Messenger(object : Handler(thread.looper) {
            override fun handleMessage(msg: Message) {
                // The looper recycles msg once handleMessage returns, so the worker gets its own
                // copy.
                val request = Message.obtain(msg)
                // Failures are swallowed, and the client then gets no reply.
                work.execute { runCatching { handle(request) } }
            }
        })
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        thread.quitSafely()
        work.shutdown()
        super.onDestroy()
    }

    companion object {
        // Message codes for the node's key proof and for handing in a certificate.
        const val Proof = 17
        const val Cert = 18

        /**
         * Shared by every instance and keyed by PIN; a listener leaves only when a send to it
         * fails.
         */
        private val listeners = ConcurrentHashMap<String, MutableSet<Messenger>>()

        // Sends a message to every listener of the PIN, dropping listeners
        // that can no longer be reached.
        fun push(pin: String, type: Int, body: Any?) {
            val subscribers = listeners[pin] ?: return
            val payload = J.stringify(body)
            for (target in subscribers.toList()) {
                val message = Message.obtain(null, type)
                message.data = Bundle().also {
                    it.putString("pin", pin)
                    it.putString("body", payload)
                }
                runCatching { target.send(message) }.onFailure { subscribers.remove(target) }
            }
        }
    }

    // Lower-case hex SHA-256.
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /** The admitted client for the uid, found by package name and the SHA-256
     *  of its single signing certificate, or null. */
    private fun client(uid: Int): String? {
        // A shared uid can map to several packages; the first admitted one wins.
        for (pkg in packageManager.getPackagesForUid(uid) ?: emptyArray()) {
            val info = runCatching {
                packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            }.getOrNull() ?: continue
            val signers = info.signingInfo?.apkContentsSigners ?: continue
            // Packages with more than one signer are never admitted.
            if (signers.size != 1) continue
            psnpn1117r2_ud9_ufa__The_Certificate.admittedClient(pkg, sha256(signers[0].toByteArray()))?.let { return it }
        }
        return null
    }

    private fun handle(msg: Message) {
        val uid = msg.sendingUid // The sender's uid, set by the framework.
        // Senders without replyTo, or not admitted, get no reply at all, unlike a wrong PIN, which
        // gets a null body.
        val replyTo = msg.replyTo ?: return
        val admitted = client(uid) ?: return
        val pin = msg.data?.getString("pin").orEmpty()
        val arg = runCatching { msg.data?.getString("body")?.let { J.parse(it) } }.getOrNull()
        val session = Push.instance?.node
        // Only the running node with exactly this PIN answers; otherwise the
        // reply carries a null body.
        val authed = session?.takeIf { it.pin == pin && it.running }
        val result: Any? = if (authed == null) null else when (msg.what) {
            psnpn1117r2_Table_Ż_2__get -> {
                // Get subscribes replyTo to pushes for this PIN and returns the current state.
                listeners.getOrPut(pin) { ConcurrentHashMap.newKeySet() }.add(replyTo)
                authed.state()
            }
            psnpn1117r2_Table_Ż_2__set -> authed.set(arg)
            Proof -> authed.keyProof()
            Cert -> J.o("ok", take(uid, pin, admitted, authed, J.get(arg, "cert")))
            // These codes need a certificate handed in earlier by the same uid under this PIN; want,
            // file and rulings do not.
            psnpn1117r2_Table_Ż_2__status, psnpn1117r2_Table_Ż_2__sign,
            psnpn1117r2_Table_Ż_2__send, psnpn1117r2_Table_Ż_2__relay ->
                if (holds(uid, pin, admitted, authed)) authed.ask(msg.what, arg) else null
            psnpn1117r2_Table_Ż_2__want, psnpn1117r2_Table_Ż_2__file, psnpn1117r2_Table_Ż_2__rulings ->
                authed.ask(msg.what, arg)
            psnpn1117r2_Table_Ż_2__prompt -> J.o("now", false)
            else -> null
        }
        val reply = Message.obtain(null, msg.what)
        reply.data = Bundle().also {
            it.putString("pin", pin)
            it.putString("body", J.stringify(result))
        }
        runCatching { replyTo.send(reply) }
    }

    // A certificate handed in by a client uid, held for the PIN it was given under.
    private class Given(val pin: String, val client: String, val cert: psnpn1117r2_Table_ud9_1__Members_of_a_Certificate)

    /**
     * One certificate per uid; a newer accepted one replaces it, and a rejected one leaves it in
     * place.
     */
    private val given = ConcurrentHashMap<Int, Given>()

    /**
     * Record and certificate must both match PIN and client, and the node must own the point at
     * its own time.
     */
    private fun usable(g: Given?, pin: String, client: String, node: NodeDevice): Boolean =
        g != null && g.pin == pin && g.client == client &&
            g.cert.pin == pin && g.cert.client == client &&
            node.owns(g.cert.point) && psnpn1117r2_ud9_ufa__The_Certificate.usable(g.cert, node.now())

    /**
     * Checked again on every use, so a held certificate stops working once it no longer passes.
     */
    private fun holds(uid: Int, pin: String, client: String, node: NodeDevice) =
        usable(given[uid], pin, client, node)

    private fun take(
        uid: Int, pin: String, client: String, node: NodeDevice, statement: Any?,
    ): Boolean {
        val cert = psnpn1117r2_ud9_ufa__The_Certificate.certificate(statement) ?: return false
        /**
         * Certificates marked pronal are never accepted here.
         */
        if (cert.pronal) return false
        val candidate = Given(pin, client, cert)
        if (!usable(candidate, pin, client, node)) return false
        given[uid] = candidate
        return true
    }

}
