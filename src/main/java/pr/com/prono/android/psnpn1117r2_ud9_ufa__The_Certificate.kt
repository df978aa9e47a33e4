package pr.com.prono.android

import android.util.Base64

/** Checks statements against the Root and against the Online Keys met so far,
 *  and keeps the latest admitted statement and the latest list of ended serials. */
object psnpn1117r2_ud9_ufa__The_Certificate {
    val Root: ByteArray = Base64.decode("BE5LL+mVPdHvAlu2pc84JAeHOwo1M6RqknlP0RGkgSixhAdYcEYBZw9qAJ946kmk0XzNVELoYjw7Na9dxMR1TEM=", Base64.NO_WRAP)
    val Server: ByteArray = Base64.decode(
        "BN/VuTWK/9ELVBRLsUD0OJ5SodGEveLeoo17DgKqqg+FnxGH6HD4pdErsczR6GVAFvD3XLSRbO0oV2AG/ARnpRY=", Base64.NO_WRAP)
    const val SystemPin = "000000000000000"

    private val sync = Any()
    private val onlineKeys = LinkedHashMap<String, ByteArray>()
    private var _listNumber = 0
    private var _listParts = listOf<Any?>()
    private var ended = HashSet<Long>()
    private var _admittedNumber = 0
    private var _admitted: Any? = null
    private var admittedApps = listOf<Any?>()

    /** Open a statement held by [point]; null when it is not genuine. */
    fun check(statement: Any?, point: ByteArray?, kind: String): Map<String, Any?>? =
        psnpn1117r2_open_statement(statement, kind, point)

    /** The Online Key statement, signed by the Root. */
    fun online(st: Any?): Pair<ByteArray, String>? {
        val p = check(st, Root, "online_key") ?: return null
        val key = Hex.unb64(J.str(p["key"])) ?: return null
        val until = J.str(p["until"]) ?: return null
        // Online Keys are taken only at exactly 65 bytes; Certificate keys get the same check
        // below.
        if (key.size != 65) return null
        // Keyed by the Base64 text because ByteArray keys compare by identity, so a key met twice
        // stays one entry. The key is recorded once the Root signature holds, even if the
        // Certificate carrying it is rejected later.
        synchronized(sync) { onlineKeys[Hex.b64(key)] = key }
        return key to until
    }

    /** Every Online Key met so far. */
    fun onlineKeys(): List<ByteArray> = synchronized(sync) { onlineKeys.values.toList() }

    /** Check a Certificate against its Online Key. */
    fun certificate(cert: Any?): psnpn1117r2_Table_ud9_1__Members_of_a_Certificate? {
        val online = online(J.get(cert, "online")) ?: return null
        val p = check(cert, online.first, "certificate")
        if (p == null) {
            // Not signed by the Online Key: accepted only as the online statement itself.
            val signed = J.str(J.get(cert, "signed")) ?: return null
            if (signed != J.str(J.get(J.get(cert, "online"), "signed"))) return null
            if (J.str(J.get(cert, "sig")) !=
                J.str(J.get(J.get(cert, "online"), "sig"))) return null
            // Serial 0 and empty from and client; usable() returns true for this before looking at
            // expiry or ended serials.
            return psnpn1117r2_Table_ud9_1__Members_of_a_Certificate(
                true, online.first, null, 0L,
                "", online.second, "")
        }
        val key = Hex.unb64(J.str(p["key"])) ?: return null
        val pin = J.str(p["pin"])
        val serial = J.num(p["serial"])
        val from = J.str(p["from"])
        val until = J.str(p["until"])
        if (key.size != 65 || !psnpn1117r2_Table_Ú_1__pin(pin) || serial == null || from == null || until == null) return null
        // A Certificate may not start after its Online Key's end.
        if (from > online.second) return null
        // Only the Server's own Key uses the System Pin.
        if (pin == SystemPin && !Hex.same(key, Server)) return null
        return psnpn1117r2_Table_ud9_1__Members_of_a_Certificate(
            false, key, pin, serial, from,
            until, J.str(p["client"]) ?: "")
    }

    /** Is this Certificate unexpired and not ended? The online statement itself always is. */
    fun usable(c: psnpn1117r2_Table_ud9_1__Members_of_a_Certificate?, now: String?): Boolean = when {
        c == null -> false
        c.pronal -> true
        // A null now skips the expiry test. Stamps compare as text, which orders them by time only
        // when both are in the standard form.
        now != null && now > c.until -> false      // Expired.
        else -> synchronized(sync) { c.serial !in ended }
    }

    /** Has the Server ended this serial? */
    fun ended(serial: Long): Boolean = synchronized(sync) { serial in ended }

    // The latest admitted statement, from the Server.
    val admittedNumber: Int get() = synchronized(sync) { _admittedNumber }
    val admitted: Any? get() = synchronized(sync) { _admitted }

    fun takeAdmitted(statement: Any?): Boolean {
        // Only statements opened by an Online Key already met through online() are taken; the
        // first key that opens one wins.
        val p = onlineKeys().firstNotNullOfOrNull { check(statement, it, "admitted") }
        val number = J.num(p?.get("number")) ?: return false
        val apps = p?.get("apps") as? List<*> ?: return false
        return synchronized(sync) {
            val i = number.toInt()
            // Numbers must rise strictly, so an equal or older statement cannot roll back the
            // admitted apps.
            if (i <= _admittedNumber) return false
            _admittedNumber = i; _admitted = statement; admittedApps = apps.toList(); true
        }
    }

    /** The admitted client whose Android app has this package and signing hash. */
    fun admittedClient(pkg: String, sha256: String): String? {
        // The list is read under the lock but walked outside it; takeAdmitted swaps in a fresh
        // copy rather than changing it, so the walk sees one whole statement.
        for (a in synchronized(sync) { admittedApps }) {
            val client = J.str(J.get(a, "client")) ?: continue
            for (x in J.list(J.get(a, "android"))) {
                if (J.str(J.get(x, "package")) == pkg &&
                    J.str(J.get(x, "sha256")) == sha256) return client
            }
        }
        return null
    }

    // The latest list of ended serials, in all its parts.
    val listNumber: Int get() = synchronized(sync) { _listNumber }
    val listParts: List<Any?> get() = synchronized(sync) { _listParts.toList() }

    fun takeList(parts: Any?): Boolean {
        val pl = parts as? List<*> ?: return false
        if (pl.isEmpty()) return false
        val keys = onlineKeys()
        val serials = HashSet<Long>()
        val got = HashSet<Long>()
        // The first part fixes number and count; -1 means not yet set.
        var count = -1; var number = -1
        for (st in pl) {
            val p = keys.firstNotNullOfOrNull { check(st, it, "list") } ?: return false
            val n = J.num(p["number"]) ?: return false
            val part = J.num(p["part"]) ?: return false
            val cnt = J.num(p["parts"]) ?: return false
            if (number < 0) { number = n.toInt(); count = cnt.toInt() }
            // Every part must share the first part's number and count, and no part index may
            // repeat; one bad part rejects the whole list.
            if (n.toInt() != number || cnt.toInt() != count || !got.add(part)) return false
            // Serial entries that are not numbers are skipped, not rejected.
            for (s in J.list(p["serials"])) serials.add(J.num(s) ?: continue)
        }
        // With parts = 3, three distinct part indexes are needed; two of three leave the old list
        // in force.
        if (got.size != count) return false
        synchronized(sync) {
            if (number <= _listNumber) return false
            // The ended set is replaced, not merged, so a serial missing from the new list counts
            // as not ended again.
            _listNumber = number; ended = serials; _listParts = pl.toList(); return true
        }
    }
}
