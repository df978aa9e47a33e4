package pr.com.prono.android

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.NoSuchElementException

/**
 * Links Across the Internet: parses the STUN lines of a node's ICE URLs into (host, port) pairs,
 * asks each server for this node's mapped endpoint with a raw RFC 5389 Binding request, checks
 * whether that mapping is the same for every destination, and punches towards a peer's endpoint.
 * Endpoints are (ip, port) pairs, never names.
 */

object psnpn1117r2_u17b_uf9__Links_Across_the_Internet {

    /**
     * The STUN (host, port) pairs among a node's ICE URLs, in order. Lines not starting with
     * `stun:` are skipped. The port is the text after the last colon and must be a legal socket
     * port (1..65535); anything else drops the line.
     */
    fun parse(urls: Iterable<String?>): List<Pair<String, Int>> {
        val servers = mutableListOf<Pair<String, Int>>()
        for (url in urls) {
            val u = (url ?: "").trim()
            if (!u.startsWith("stun:")) continue
            val colon = u.lastIndexOf(':')
            // The last colon must come after "stun:"; otherwise there is no port or the host would
            // be empty.
            if (colon <= 5) continue // "stun:host" with no port is skipped
            val port = u.substring(colon + 1).toIntOrNull() ?: continue
            if (port < 1 || port > 65535) continue // not a legal port
            servers.add(Pair(u.substring(5, colon), port)) // host is kept as written
        }
        return servers
    }

    /**
     * True when, in each of two rounds on a fresh socket, the first two servers both answered and
     * reported the same mapped (address, port). Fewer than two servers, a missing answer, or
     * differing mappings give false.
     */
    fun steady(servers: List<Pair<String, Int>>): Boolean {
        if (servers.size < 2) return false
        repeat(2) {
            // Each round gets its own socket, closed when the round ends.
            bind().use { udp: DatagramSocket ->
                // both transactions run on the same socket before the answers are compared
                val mapped = servers.take(2).map { (host, port) -> runCatching { ask(udp, host, port) }.getOrNull() }
                if (mapped.any { it == null }) return false
                val a = mapped[0]!!
                val b = mapped[1]!!
                if (a.port != b.port || a.address != b.address) return false
            }
        }
        return true
    }

    /**
     * A fresh UDP socket bound to [port] (0 lets the OS choose). Address reuse is set before the
     * bind, so the same local port can be bound again later; reads time out after 3 s.
     */
    fun bind(port: Int = 0): DatagramSocket = DatagramSocket(null as SocketAddress?).apply {
        // Set on the still unbound socket, since it has no effect once the port is bound.
        reuseAddress = true
        bind(InetSocketAddress(port))
        soTimeout = 3000
    }

    /** The mapped endpoint reported by each of the first two servers, null where one gave no answer. */
    fun mapped(udp: DatagramSocket, servers: List<Pair<String, Int>>): List<InetSocketAddress?> =
        servers.take(2).map { (host, port) -> runCatching { ask(udp, host, port) }.getOrNull() }

    /**
     * Sends five one-byte packets, 100 ms apart, to the peer's endpoint from our own explicit
     * port. Nothing answers them.
     */
    fun punch(localPort: Int, to: InetSocketAddress) {
        // Sending from the given port means the packets leave through the same mapping that STUN
        // reported.
        bind(localPort).use { out ->
            repeat(5) {
                out.send(DatagramPacket(byteArrayOf('p'.code.toByte()), 1, to))
                Thread.sleep(100)
            }
        }
    }

    /** "ip:port" or "[ipv6]:port" back to an endpoint, or null for what is not one. */
    fun endpoint(s: String?): InetSocketAddress? {
        s ?: return null
        // The last colon splits, so "[::1]:5000" gives host "::1" and port 5000.
        val colon = s.lastIndexOf(':')
        if (colon <= 0) return null
        val port = s.substring(colon + 1).toIntOrNull() ?: return null
        if (port < 1 || port > 65535) return null
        val host = s.substring(0, colon).trim('[', ']')
        if (!host.matches(Regex("^[0-9a-fA-F:.]+$"))) return null // an IP literal or nothing: no DNS in here
        return runCatching {
            InetSocketAddress(java.net.InetAddress.getByName(host), port)
        }.getOrNull()
    }

    /** The endpoint as text: "ip:port" for IPv4, "[ip]:port" otherwise. */
    fun text(a: InetSocketAddress): String {
        val ip = a.address.hostAddress ?: ""
        return if (a.address is java.net.Inet4Address) "$ip:${a.port}" else "[$ip]:${a.port}"
    }

    /**
     * One STUN Binding transaction (RFC 5389) against the first IPv4 address of [host]: up to
     * three attempts, each answer matched by its 12-byte transaction ID. Returns the mapped
     * address from an XOR-MAPPED-ADDRESS or MAPPED-ADDRESS attribute, or null when no attempt got
     * one. Throws when [host] has no IPv4 address.
     */
    private fun ask(udp: DatagramSocket, host: String, port: Int): InetSocketAddress? {
        val txn = Hex.random(12)
        val req = ByteArray(20).also {
            it[0] = 0x00; it[1] = 0x01 // type
            it[4] = 0x21; it[5] = 0x12; it[6] = 0xA4.toByte(); it[7] = 0x42.toByte() // magic cookie
            txn.copyInto(it, 8) // message length (bytes 2-3) stays zero: no attributes
        }
        for (to in java.net.InetAddress.getAllByName(host)) {
            if (to !is java.net.Inet4Address) continue // only IPv4 is queried
            repeat(3) {
                udp.send(DatagramPacket(req, req.size, to, port))
                val buf = ByteArray(512)
                val pkg = DatagramPacket(buf, buf.size)
                // A read times out after the socket's 3 s, which also uses up an attempt.
                try { udp.receive(pkg) } catch (e: java.net.SocketTimeoutException) { return@repeat }
                // A short reply or a foreign transaction ID is dropped and uses up one of the
                // three attempts.
                if (pkg.length < 20 || !buf.copyOfRange(8, 20).contentEquals(txn)) return@repeat // echo check
                var i = 20
                while (i + 4 <= pkg.length) {
                    val type = ((buf[i].toInt() and 0xff) shl 8) or (buf[i + 1].toInt() and 0xff)
                    // attribute values are padded to a multiple of four bytes
                    val alen = (((buf[i + 2].toInt() and 0xff) shl 8) or (buf[i + 3].toInt() and 0xff))
                    // Rounds the attribute length up to a multiple of four, e.g. 5 gives 8 and 8
                    // stays 8.
                    val pad = (alen + 3) and -4
                    // (XOR-)MAPPED-ADDRESS with the IPv4 family
                    if ((type == 0x0020 || type == 0x0001) && i + 12 <= pkg.length && buf[i + 5] == 1.toByte()) {
                        var port = ((buf[i + 6].toInt() and 0xff) shl 8) or (buf[i + 7].toInt() and 0xff)
                        val addr = buf.copyOfRange(i + 8, i + 12)
                        if (type == 0x0020) {
                            // XOR-MAPPED-ADDRESS masks the port with the top 16 bits of the magic
                            // cookie, e.g. 0x3C1E xor 0x2112 gives 0x1D0C.
                            port = port xor 0x2112
                            // The address is masked with the four cookie bytes, taken from the
                            // request header.
                            repeat(4) { k -> addr[k] = (addr[k].toInt() xor req[4 + k].toInt()).toByte() }
                        }
                        return InetSocketAddress(java.net.InetAddress.getByAddress(addr), port)
                    }
                    i += 4 + pad
                }
            }
            // Only the first IPv4 address of the host is ever queried.
            return null // all three attempts at this address failed
        }
        // Reached only when the host resolved to no IPv4 address at all.
        throw NoSuchElementException("Array contains no element matching the predicate.")
    }
}
