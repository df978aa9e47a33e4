/*
 * Runs one peer connection of the mesh: a control stream carries framed messages
 * ([type:1][length:4 big-endian][body]), and each unidirectional stream carries exactly one packet
 * frame followed by its receipts. Until onProof accepts the peer's signed answer to our random
 * challenge, only Proof messages are heard; onPeerCert must deliver the peer's certificate before
 * either side's proof arrives. The control stream comes from onConnected on the dialler or from
 * the first bidirectional onStream on the listener, and send drops messages until it exists.
 * Incoming packets run on a shared pool, and a rising backlog asks the peer for proof of work via
 * a seed and a bit count. When the peer asks the same of us, outgoing packets wait in held until
 * it drops back to zero.
 */
package pr.com.prono.android

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Per-peer mesh state over one QUIC connection.
 */
class PeerLink(
    private val node: NodeDevice,
    private val conn: Long,
    val dialler: Boolean,
    val sameNetwork: Boolean,
    val radio: Boolean = false,
) {
    /**
     * Set, together with peerPin and peerAddress, only by onProof once the peer's statement checks
     * out; until then these hold null and empty strings.
     */
    @Volatile var peerCert: psnpn1117r2_Table_ud9_1__Members_of_a_Certificate? = null
    @Volatile var peerPin: String = ""
    @Volatile var peerAddress: String = ""
    /**
     * Both onFresh and onProof close the link if this is still null when they run.
     */
    @Volatile private var peerCertDer: ByteArray? = null
    /**
     * Recorded on the first challenge, so a second challenge closes the link instead of being
     * signed again.
     */
    @Volatile private var peerFresh: ByteArray? = null

    /**
     * Falls back to "?" if the lookup throws.
     */
    val remote: String
        get() = runCatching { psnpn1117r2_quic.remoteOf(conn) }.getOrDefault("?")
    /**
     * proven is set once in onProof and closed only in onClosed; alive needs both.
     */
    @Volatile private var proven = false
    @Volatile private var closed = false
    val alive get() = proven && !closed

    // Our random challenge; the peer must return it inside its signed proof.
    private val fresh = Hex.random(32)
    /**
     * The work level asked of the peer, from 0 to MaxBits; all seed and bit fields here are read
     * and written under gate.
     */
    private var ownBits = 0
    private var ownSeed: ByteArray? = null
    /**
     * Keeps the seed that was just replaced, so solutions already in flight still count.
     */
    private var prevSeed: ByteArray? = null
    /**
     * Time of the last seed change; paid uses it to refresh the seed after a minute.
     */
    private var seedAt = 0L
    /**
     * The level the peer asks of us; while it is above zero, sendPacket parks packets in held.
     */
    private var peerBits = 0
    /**
     * Control stream id; 0 means not chosen yet.
     */
    private var control = 0L
    /**
     * Keeps a partial frame between onData calls.
     */
    private val controlBuf = ByteArrayOutputStream()
    /**
     * Buffers each unidirectional stream until its FIN.
     */
    private val uni = ConcurrentHashMap<Long, ByteArrayOutputStream>()
    /**
     * Packets waiting on or running in work; lastQueue is the count seen at the previous arrival,
     * so busy(true) fires only while the backlog grows.
     */
    private val queue = AtomicInteger(0)
    @Volatile private var lastQueue = 0
    private val gate = Any()
    /**
     * Keyed by packet hash, in arrival order, with the receipts to send once the peer stops asking
     * for work.
     */
    private val held = LinkedHashMap<String, List<Any?>?>()

    @Volatile
    var peerCarry: Boolean = false

    @Volatile
    var peerWant: Set<String> = emptySet()
    /**
     * Hashes already handed to a stream; they are removed on a failed send or when the peer
     * refuses, so a resend can pass the duplicate check.
     */
    private val sent = HashSet<String>()
    val provenLatch = CountDownLatch(1)

    // Callbacks run when the connection closes.
    private val gone = ArrayList<() -> Unit>()
    /**
     * Returns the add result; a callback added after onClosed has run is never invoked.
     */
    fun onGone(cb: () -> Unit): Boolean = synchronized(gone) {
        gone.add(cb)
    }

    /** Drop the link now. */
    fun shutdown() {
        // Only asks the transport to close; closed is set later, in onClosed, so this may run more
        // than once.
        if (!closed) runCatching { psnpn1117r2_quic.shutdownOf(conn) }
    }

    /**
     * False when the timeout passes before the proof is accepted.
     */
    fun waitProven(ms: Long): Boolean = provenLatch.await(ms, TimeUnit.MILLISECONDS)

    fun onPeerCert(der: ByteArray) {
        peerCertDer = der
    }

    /**
     * Only the dialler opens the control stream and sends its challenge first.
     */
    fun onConnected() {
        if (!dialler) return
        synchronized(gate) {
            control = psnpn1117r2_quic.openStreamOn(conn, false)
            send(Proof, J.o("fresh", Hex.b64(fresh)))
        }
    }

    fun onStream(stream: Long, unidirectional: Boolean) {
        if (unidirectional) {
            uni[stream] = ByteArrayOutputStream()
            return
        }
        synchronized(gate) {
            // The listener adopts the first bidirectional stream as control; later ones are
            // ignored.
            if (dialler) return
            if (control != 0L) return
            control = stream
            send(Proof, J.o("fresh", Hex.b64(fresh)))
        }
    }

    /**
     * Parses as many whole frames as are buffered. For example, 02 00 00 00 03 followed by three
     * bytes yields type 2 with a 3-byte body, and i moves to 8; a lone four-byte header breaks out
     * of the loop and waits for more data.
     */
    fun onData(stream: Long, data: ByteArray) {
        if (stream == control) {
            val msgs = ArrayList<Pair<Int, ByteArray>>()
            synchronized(gate) {
                controlBuf.write(data)
                val buf = controlBuf.toByteArray()
                var i = 0
                while (buf.size - i >= 5) {
                    val t = buf[i].toInt() and 0xff
                    var len = 0
                    for (k in 1..4) len = (len shl 8) or (buf[i + k].toInt() and 0xff)
                    // A first length byte of 0x80 or more makes len negative after the shifts, so
                    // it is rejected here along with bodies over Control.
                    if (len < 0 || len > Control) {
                        shutdown(); return
                    }
                    if (buf.size - i - 5 < len) break
                    msgs.add(t to buf.copyOfRange(i + 5, i + 5 + len))
                    i += 5 + len
                }
                // Keeps the unparsed tail for the next call.
                controlBuf.reset()
                controlBuf.write(buf, i, buf.size - i)
            }
            // Dispatched after the lock is released, so handlers calling into node do not hold
            // gate.
            for ((t, body) in msgs) onMessage(t, body)
        } else {
            // Data on a stream that is neither the control stream nor registered by onStream is
            // dropped.
            val b = uni[stream] ?: return
            // Frame header, packet head, largest payload and the receipts.
            if (b.size() + data.size > 5 + 60 + 10485788 + Control) {
                shutdown(); return
            }
            b.write(data)
        }
    }

    fun onFin(stream: Long) {
        // The whole stream must be a single packet frame: another type is silently dropped, and a
        // header length that differs from the remaining byte count closes the link.
        val b = uni.remove(stream) ?: return
        val data = b.toByteArray()
        if (data.size < 5 || (data[0].toInt() and 0xff) != PacketType) return
        var len = 0
        for (k in 1..4) len = (len shl 8) or (data[k].toInt() and 0xff)
        if (len != data.size - 5) { shutdown(); return }
        onMessage(PacketType, data.copyOfRange(5, data.size))
    }

    /**
     * Discards any partial stream buffer.
     */
    fun onStreamClosed(stream: Long) {
        uni.remove(stream)
    }

    /**
     * Watchers run on a snapshot taken outside the lock, and a throwing watcher does not stop the
     * rest.
     */
    fun onClosed() {
        closed = true
        val watchers = synchronized(gone) { gone.toList() }
        for (f in watchers) runCatching { f() }
    }

    /**
     * Oversized bodies are dropped before locking; nothing is sent before a control stream exists
     * or after close, and send errors are swallowed.
     */
    fun send(type: Int, body: Any?) {
        val bytes = Hex.utf8(J.stringify(body))
        if (bytes.size > Control) return
        synchronized(gate) {
            if (closed || control == 0L) return
            val f = frame(type, bytes)
            runCatching { psnpn1117r2_quic.sendOn(conn, control, f, false) }
        }
    }

    /**
     * Sends one packet with its receipts on a new stream.
     */
    fun sendPacket(packet: ByteArray, receipts: List<Any?>?) {
        if (!alive) return
        // The 32 bytes at offsets 28 to 59 serve as the packet's hash here, in Refused and in
        // paid.
        val h = Hex.of(packet.copyOfRange(28, 60))
        synchronized(gate) {
            if (sent.contains(h)) return
            // The peer asks for proof of work: hold the packet until it is idle again.
            if (peerBits > 0) {
                // A second hold of the same hash keeps the receipts from the first.
                if (!held.containsKey(h)) held[h] = receipts
                return
            }
            sent.add(h)
        }
        // Stream writes happen off the lock; if opening or sending fails, the hash leaves sent so
        // a later call can retry.
        work.execute {
            val ok = runCatching {
                var blob = Hex.utf8(J.stringify(receipts ?: emptyList<Any>()))
                // Oversized receipts are replaced by an empty list, so the packet still goes.
                if (blob.size > Control) blob = Hex.utf8(J.stringify(emptyList<Any>()))
                val s = psnpn1117r2_quic.openStreamOn(conn, true)
                if (s != 0L) {
                    // onPacket splits this body at 60 plus the length in the packet header; the
                    // rest is the receipts.
                    val f = frame(PacketType, packet + blob)
                    psnpn1117r2_quic.sendOn(conn, s, f, true)
                }
                s != 0L
            }.getOrDefault(false)
            if (!ok) synchronized(gate) {
                sent.remove(h)
            }
        }
    }

    /**
     * Raises or lowers the proof of work asked of the peer and sends it a new seed.
     */
    private fun busy(up: Boolean) {
        // Moves the level by one step and issues a new 16-byte seed each time, for example 3 to 4
        // on a rise. busy(false) runs after every handled packet, so the level eases down one step
        // per finished packet.
        val seed: ByteArray
        val bits: Int
        synchronized(gate) {
            if (up) {
                if (ownBits >= MaxBits) return
                ownBits++
            } else {
                if (ownBits == 0) return
                ownBits--
            }
            prevSeed = ownSeed
            seed = Hex.random(16)
            ownSeed = seed
            seedAt = System.currentTimeMillis()
            bits = ownBits
        }
        send(BusyType, J.o("seed", Hex.b64(seed), "bits", bits.toLong()))
    }

    /**
     * True when no proof of work is asked, or the given value solves the current
     * or the previous seed for this packet.
     */
    private fun paid(packet: ByteArray, value: Any?): Boolean {
        // A solution is a nonce for which SHA-256(seed, sender address, packet hash, nonce as 8
        // big-endian bytes) starts with bits zero bits.
        var bits = 0
        var seed: ByteArray?
        var prev: ByteArray?
        synchronized(gate) {
            bits = ownBits
            // A busy level refreshes each minute - an old solution expires.
            if (bits > 0 && System.currentTimeMillis() - seedAt > 60_000L) {
                prevSeed = ownSeed
                ownSeed = Hex.random(16)
                seedAt = System.currentTimeMillis()
                // The new seed goes out while gate is held; the lock is reentrant, so send can
                // take it again.
                send(BusyType, J.o("seed", Hex.b64(ownSeed!!), "bits", bits.toLong()))
            }
            seed = ownSeed
            prev = prevSeed
        }
        if (bits == 0) return true
        val nonce: Long = J.num(value) ?: return false
        if (nonce < 0) return false
        val hash = packet.copyOfRange(28, 60)
        // If peerAddress cannot be converted, no nonce is accepted.
        val addr = Hex.address(peerAddress) ?: return false
        val d = MessageDigest.getInstance("SHA-256")
        val okNow = seed != null && solves(d, seed!!, addr, hash, nonce, bits)
        if (okNow) return true
        // A solution found against the seed that was just replaced is still honoured.
        if (prev == null || !solves(d, prev!!, addr, hash, nonce, bits)) return false
        return true
    }

    private fun onMessage(type: Int, body: ByteArray) {
        // Before pairing completes only the proof handshake is heard.
        if (!proven && type != Proof) {
            shutdown()
            return
        }
        if (type == PacketType) {
            // Packets are handled off the reading thread; a growing queue raises the work asked of the peer.
            val current = queue.incrementAndGet()
            if (current > BusyFrom && current > lastQueue) busy(true)
            lastQueue = current
            work.execute {
                try {
                    onPacket(body)
                } finally {
                    queue.decrementAndGet()
                    busy(false)
                }
            }
            return
        }
        // Every non-packet body must parse as an object; anything else closes the link.
        val msg = runCatching { J.obj(J.parseBytes(body)) }.getOrNull()
        if (msg == null) {
            shutdown()
            return
        }
        when (type) {
            // A "fresh" value is the peer's challenge; any other Proof is its signed answer,
            // checked here before the next message, which the peer may send as soon as it has
            // proven us.
            Proof -> if (msg.containsKey("fresh")) onFresh(msg) else onProof(msg)

            List -> {
                // A missing number reads as -1 and gets no reply; a peer number below ours gets
                // our number and parts.
                var n = (J.num(msg["number"]) ?: -1).toInt()
                if (msg["list"] != null) psnpn1117r2_ud9_ufa__The_Certificate.takeList(msg["list"])
                if (n >= 0 && n < psnpn1117r2_ud9_ufa__The_Certificate.listNumber)
                    send(
                        List, J.o(
                            "number", psnpn1117r2_ud9_ufa__The_Certificate.listNumber.toLong(), "list", psnpn1117r2_ud9_ufa__The_Certificate.listParts
                        )
                    )
            }

            Seen -> node.onSeen(this, J.str(msg["address"]))

            Want -> {
                val tags = ArrayList<String>()
                // Non-string tags are skipped and only the first 4096 are kept. The local fresh
                // holds tags not in the previous set, and it shadows the challenge field. carry
                // counts only when it is literally true.
                for (t in J.list(msg["tags"])) J.str(t)?.let { tags += it }
                val wanted = tags.take(4096).toHashSet()
                val fresh = wanted.filter { !peerWant.contains(it) }
                peerWant = wanted
                peerCarry = msg["carry"] == true
                node.onWant(this, fresh)
            }

            Receipt -> node.onPronalReceipt(msg, this)

            // Resent only if we had sent that hash. While peerBits is above zero, sendPacket parks
            // it in held until the peer lowers its level.
            Refused -> {
                val h = J.str(msg["hash"])
                if (h != null) {
                    val seen = synchronized(gate) {
                        sent.remove(h)
                    }
                    if (seen) {
                        work.execute {
                            node.stored(h)?.let { sendPacket(it, node.storedReceipts(h)) }
                        }
                    }
                }
            }

            AdmittedType -> {
                val item = msg["admitted"]
                if (item != null && psnpn1117r2_ud9_ufa__The_Certificate.takeAdmitted(item)) node.onAdmitted()
                val n = (J.num(msg["number"]) ?: -1).toInt()
                val blob = psnpn1117r2_ud9_ufa__The_Certificate.admitted
                // As with List, we answer only when the peer's number is below ours and we hold a
                // blob.
                if (n >= 0 && n < psnpn1117r2_ud9_ufa__The_Certificate.admittedNumber && blob != null)
                    send(
                        AdmittedType,
                        J.o("number", psnpn1117r2_ud9_ufa__The_Certificate.admittedNumber.toLong(), "admitted", blob)
                    )
            }

            BusyType -> {
                val bits = (J.num(msg["bits"]) ?: -1).toInt()
                val seed = Hex.unb64(J.str(msg["seed"]))
                // Bad values end handling of this message silently; a seed must decode to 1 to 64
                // bytes.
                if (bits < 0 || bits > MaxBits || seed == null || seed.isEmpty() || seed.size > 64) return
                var release: List<Pair<String, List<Any?>?>>? = null
                synchronized(gate) {
                    peerBits = bits
                    // Held packets are released only when the level drops to zero; they never
                    // entered sent, so sendPacket accepts them.
                    if (bits == 0 && held.isNotEmpty()) {
                        release = held.toList()
                        held.clear()
                    }
                }
                release?.let {
                    work.execute {
                        for ((h, r) in it) node.stored(h)?.let { p -> sendPacket(p, r) }
                    }
                }
            }

            else -> {
                // Types Ask through Call, 8 to 13, are relayed to node; other codes are ignored.
                if (type in Ask..Call) node.onRelay(this, type, msg)
            }
        }
    }

    /** Answers the peer's fresh value with a signed statement binding both certificate hashes. */
    private fun onFresh(msg: Map<String, Any?>) {
        val theirs = Hex.unb64(J.str(msg["fresh"]))
        val own = node.certStatement
        val otherDer = peerCertDer
        // The challenge must decode to 32 bytes, arrive only once, and come after both
        // certificates are known.
        if (theirs == null || theirs.size != 32 || peerFresh != null || otherDer == null || own == null) {
            shutdown()
            return
        }
        peerFresh = theirs
        val mine = Hex.of(Hex.sha256(psnpn1117r2_quic.ownCertDer))
        val theirH = Hex.of(Hex.sha256(otherDer))
        // The hashes are placed by role and not by signer, so both sides build the same dialler
        // and listener pair.
        val role = if (dialler) "dialler" else "listener"
        val dHash = if (dialler) mine else theirH
        val lHash = if (dialler) theirH else mine
        val statement = J.o(
            "kind", "peer_proof",
            "role", role,
            "dialler", dHash,
            "listener", lHash,
            "fresh", Hex.b64(theirs),
            "cert", own,
        )
        val bytes = Hex.utf8(J.stringify(statement))
        val sig = runCatching { node.sign(bytes) }.getOrNull()
        if (sig == null) {
            shutdown()
            return
        }
        send(Proof, psnpn1117r2_signed(bytes, sig))
    }

    private fun onProof(msg: Map<String, Any?>) {
        try {
            val otherDer = peerCertDer
            // Any failed check throws into the catch and closes the link; the labels are not read.
            if (proven || otherDer == null) throw IllegalStateException("order")
            val bytes = Hex.unb64(J.str(msg["signed"])) ?: throw IllegalStateException("size")
            if (bytes.size > Control) throw IllegalStateException("size")
            val statement = J.parseBytes(bytes)
            val cert = psnpn1117r2_ud9_ufa__The_Certificate.certificate(J.get(statement, "cert"))
            if (cert == null || cert.pronal || !psnpn1117r2_ud9_ufa__The_Certificate.usable(cert, node.now()))
                throw IllegalStateException("cert")
            val inner = psnpn1117r2_ud9_ufa__The_Certificate.check(msg, cert.point, "peer_proof")
                ?: throw IllegalStateException("signature")

            // The signed statement must carry the peer's role, both certificate hashes and our fresh value.
            val mine = Hex.of(Hex.sha256(psnpn1117r2_quic.ownCertDer))
            val theirH = Hex.of(Hex.sha256(otherDer))
            // The peer must claim the role opposite to ours.
            val theirRole = if (dialler) "listener" else "dialler"
            if (J.str(inner["role"]) != theirRole) throw IllegalStateException("role")
            val dHash = if (dialler) mine else theirH
            val lHash = if (dialler) theirH else mine
            if (J.str(inner["dialler"]) != dHash || J.str(inner["listener"]) != lHash)
                throw IllegalStateException("hashes")
            // Our challenge is random for each link, so a statement signed for another link does
            // not match.
            if (J.str(inner["fresh"]) != Hex.b64(fresh)) throw IllegalStateException("fresh")

            peerCert = cert
            peerPin = cert.pin ?: ""
            peerAddress = Hex.of(Hex.sha256(cert.point))
            // Guards against a link back to our own address.
            if (peerAddress == node.address) throw IllegalStateException("self")
            // The initial List, Seen and Admitted exchange starts once the peer is marked proven.
            proven = true
            provenLatch.countDown()
            send(List, J.o("number", psnpn1117r2_ud9_ufa__The_Certificate.listNumber.toLong()))
            send(Seen, J.o("address", remote))
            send(AdmittedType, J.o("number", psnpn1117r2_ud9_ufa__The_Certificate.admittedNumber.toLong()))
            node.onProven(this)
        } catch (_: Exception) {
            shutdown()
        }
    }

    /**
     * A packet is 60 header bytes plus the big-endian length at offsets 24 to 27; for a length of
     * 100, bytes 0 to 159 are the packet and anything after is receipts, given either as a bare
     * list or as an object with receipts and value. Short or inconsistent bodies are dropped.
     */
    private fun onPacket(body: ByteArray) {
        runCatching {
            if (body.size < 60) return
            var len = 0
            for (k in 24..27) len = (len shl 8) or (body[k].toInt() and 0xff)
            if (len < 0 || len > 10485788) return
            if (body.size < 60 + len) return
            val packet = body.copyOfRange(0, 60 + len)
            var receipts: Any? = if (body.size > packet.size)
                runCatching { J.parseBytes(body.copyOfRange(packet.size, body.size)) }.getOrNull() else null
            val blob: List<Any> =
                if (receipts is List<*>) @Suppress("UNCHECKED_CAST") (receipts as List<Any>)
                else (J.get(receipts, "receipts") as? List<*>)?.let {
                    @Suppress("UNCHECKED_CAST") (it as List<Any>)
                } ?: emptyList()

            // Without the asked proof of work the packet is refused by its hash.
            if (!paid(packet, J.get(receipts, "value"))) {
                send(Refused, J.o("hash", Hex.of(packet.copyOfRange(28, 60))))
                return@runCatching
            }
            node.onPacket(this, packet, blob)
        }
    }

    companion object {
        /**
         * Codes Ask through Call must stay consecutive, since onMessage relays the range between
         * them.
         */
        const val Proof = 1
        const val List = 2
        const val Seen = 3
        const val Want = 4
        const val PacketType = 5
        const val Receipt = 6
        const val BusyType = 7
        const val Refused = 16
        const val AdmittedType = 14

        const val Ask = 8
        const val Answer = 9
        const val Befriend = 10
        const val Keys = 11
        const val Typing = 12
        const val Call = 13

        private const val MaxBits = 24
        private const val Control = psnpn1117r2_Table_K_1__Body_of_a_control_message_of_pronal___
        private const val BusyFrom = 8

        /**
         * Shared by every link; packet handling and stream writes for all peers run here.
         */
        private val work = Executors.newCachedThreadPool()

        // [type:1][length:4 BE][body]
        fun frame(type: Int, body: ByteArray): ByteArray {
            // A 300-byte body gives the header 05 00 00 01 2C for type 5.
            val f = ByteArray(5 + body.size)
            f[0] = type.toByte()
            f[1] = (body.size ushr 24).toByte()
            f[2] = (body.size ushr 16).toByte()
            f[3] = (body.size ushr 8).toByte()
            f[4] = body.size.toByte()
            System.arraycopy(body, 0, f, 5, body.size)
            return f
        }

        /**
         * Big-endian: 1 becomes seven zero bytes followed by 01.
         */
        private fun value(v: Long): ByteArray {
            val b = ByteArray(8)
            var x = v
            for (i in 7 downTo 0) {
                b[i] = (x and 0xff).toByte()
                x = x shr 8
            }
            return b
        }

        /**
         * Checks bits from the most significant bit of byte 0 onward; with 10 bits, byte 0 must be
         * zero and so must the top two bits of byte 1.
         */
        private fun zeros(hash: ByteArray, bits: Int): Boolean {
            for (i in 0 until bits) {
                if (hash[i shr 3].toInt() and (0x80 ushr (i and 7)) != 0) return false
            }
            return true
        }

        private fun solves(
            md: MessageDigest, seed: ByteArray, addr: ByteArray,
            packet: ByteArray, nonce: Long, bits: Int,
        ) = zeros(md.digest(seed + addr + packet + value(nonce)), bits)
    }
}
