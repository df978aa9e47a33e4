package pr.com.prono.android

import android.os.SystemClock

/** The node's clock: the date of a signed beacon plus the device's own elapsed ticks since it
 * was taken. The anchor is dropped when the ticks go backwards (a reboot) or when the wall
 * clock drifts from them by more than [slack]; without an anchor [now] falls back to the
 * plain current stamp. */
class psnpn1117r2_I_ufa__Time_of_a_Node {
    private val sync = Any()
    private var beaconValue: Any? = null
    private var beaconDate: String? = null
    private var anchoredFlag = false
    private var tick = 0L
    private var wall = 0L
    private val slack = 2_000L

    /**
     * Estimated boot time: wall 10_000_000 minus elapsed 4_000 gives 9_996_000; it stays steady
     * until a reboot or a wall clock change.
     */
    private fun bootAt(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** Snapshot of the anchor, or null without a beacon; the boot time lets [restore]
     * reject it after a reboot. */
    fun save(): Any? = synchronized(sync) {
        val beacon = beaconValue ?: return null
        J.o(
            "beacon", beacon, "big_date", beaconDate, "tick", tick,
            "wall", wall, "boot", bootAt())
    }

    /** Restores a saved anchor only when every field is present and it comes from the same
     * boot (within [slack]). */
    fun restore(saved: Any?) {
        val beacon = J.get(saved, "beacon") ?: return
        val bigDate = J.str(J.get(saved, "big_date")) ?: return
        val tick = J.num(J.get(saved, "tick")) ?: return
        val wall = J.num(J.get(saved, "wall")) ?: return
        val boot = J.num(J.get(saved, "boot")) ?: return
        // The saved ticks count from another boot, or the wall clock moved by more than slack
        // since saving, so they cannot be reused.
        if (Math.abs(boot - bootAt()) > slack) return
        synchronized(sync) {
            beaconValue = beacon; beaconDate = bigDate; this.tick = tick; this.wall = wall; anchoredFlag = true
        }
        // Drops the restored anchor if the wall clock has drifted from the ticks since it was
        // saved.
        check()
    }

    /** Takes a beacon signed by one of the online keys, unless its date is not accepted,
     * and anchors the clock to it. */
    fun take(signedBeacon: Any?): Boolean {
        // Uses the first online key under which the beacon checks out; with none, the date lookup
        // yields null and take returns false.
        val beacon = psnpn1117r2_ud9_ufa__The_Certificate.onlineKeys().firstNotNullOfOrNull { key ->
            psnpn1117r2_ud9_ufa__The_Certificate.check(signedBeacon, key, "beacon") }
        val bigDate = J.str(beacon?.get("big_date")) ?: return false
        if (psued1103r1.psí1103r1_Ú_u__Stamps_Not_Accepted(bigDate)) return false
        synchronized(sync) {
            // The signed beacon is kept as given, not its opened content.
            beaconValue = signedBeacon; beaconDate = bigDate
            tick = SystemClock.elapsedRealtime(); wall = System.currentTimeMillis()
            anchoredFlag = true
        }
        return true
    }

    /** Reboot (tick decreased), or measured drift beyond slack, unmoors the anchor. */
    private fun check() {
        synchronized(sync) {
            if (!anchoredFlag) return
            val now = SystemClock.elapsedRealtime()
            val wallNow = System.currentTimeMillis()
            // elapsedRealtime restarts at boot, so a value below the stored tick means a reboot.
            if (now < tick) { anchoredFlag = false; return }
            // Anchored at tick 1_000 and wall 50_000, tick 11_000 expects wall 60_000; a wall of
            // 63_000 is 3_000 off, beyond slack.
            val wallShould = wall + (now - tick)
            if (Math.abs(wallNow - wallShould) > slack) anchoredFlag = false
        }
    }

    val anchored: Boolean get() { check(); return synchronized(sync) { anchoredFlag } }
    val beacon: Any? get() = synchronized(sync) { beaconValue }

    fun now(): String {
        check()
        // All three are read under one lock so they come from the same anchor.
        val (anchored, base, tickAtBase) = synchronized(sync) { Triple(anchoredFlag, beaconDate, tick) }
        if (!anchored || base == null) return psued1103r1.psí1103r1_now()
        // Only whole seconds are added: 2_999 ms adds 2.
        return psued1103r1.psí1103r1_add(base, (SystemClock.elapsedRealtime() - tickAtBase) / 1000, "SEC")
    }
}
