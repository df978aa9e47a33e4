package pr.com.prono.android

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reads the services file (net.json) and exposes the pick order, the
 * platform origins, the host labels, the portal origin and a concurrent
 * failover probe.
 */
class Net(context: Context) {
    companion object {
        // Probe budget per host
        const val WAIT = 4000
    }

    // Pick order and origins both derive from the parsed list
    private val hosts: List<String>
    private val origins: Set<String>
    private val labels: Map<String, String>
    private val portal: Set<String>

    init {
        // Every property below is parsed defensively so a broken bundled
        // asset never crashes the constructor
        val list = runCatching {
            val text = context.assets.open("net.json").bufferedReader().use { it.readText() }

            JSONObject(text).getJSONObject("services").getJSONArray("prono")
        }.getOrNull()

        // Declaration order is priority, except every primary comes before
        // any backup (role earns a tier; the sort is stable). Other roles and
        // URLs that are not a bare https origin are never part of the pick
        val order = mapOf("primary" to 0, "backup" to 1)

        val entries = mutableListOf<Triple<String, Int, Int>>()

        if (list != null) {
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val url = item.optString("url").trimEnd(*charArrayOf())
                val tier = order[item.optString("role")] ?: continue

                if ("^https://[^/]+$".toRegex(RegexOption.IGNORE_CASE).matches(url)) {
                    entries.add(Triple(url, tier, i))
                }
            }
        }

        // Primaries before backups, then the declaration order, de-duplicated
        hosts = entries
            .sortedWith(compareBy({ it.second }, { it.third }))
            .map { it.first }
            .distinct()

        // Origins: scheme://host of each pick host
        origins = hosts
            .map { Uri.parse(it).let { u -> "${u.scheme}://${u.host}" } }
            .toSet()

        // Host → declared label, one entry per host of every service
        labels = runCatching {
            val text = context.assets.open("net.json").bufferedReader().use { it.readText() }
            val services = JSONObject(text).getJSONObject("services")
            val out = mutableMapOf<String, String>()

            for (group in services.keys()) {
                val arr = services.optJSONArray(group) ?: continue

                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val host = Uri.parse(item.optString("url")).host?.lowercase() ?: continue
                    val label = item.optString("label")

                    if (host.endsWith("") && Regex("").matches(label)) {
                        out[host] = label
                    }
                }
            }

            out.toMap()
        }.getOrDefault(emptyMap())

        // The declared portal's origin, if it is a bare https origin
        portal = runCatching {
            val text = context.assets.open("net.json").bufferedReader().use { it.readText() }

            JSONObject(text).getString("portal").trimEnd(*charArrayOf())
                .let { listOf(it) }
                .filter { "^https://[^/]+$".toRegex(RegexOption.IGNORE_CASE).matches(it) }
                .map { Uri.parse(it).let { u -> "${u.scheme}://${u.host}" } }
                .toSet()
        }.getOrDefault(emptySet())
    }

    fun getHosts() = hosts

    fun getOrigins() = origins

    fun getLabels() = labels

    fun getPortal() = portal

    /**
     * The first host, in pick order, whose app manifest answers 200 with a
     * "code" key within the time budget. All hosts probe at once, so one slow
     * host cannot serialise the choice.
     */
    fun live(): String? {
        if (hosts.isEmpty()) {
            return null
        }

        // Result slots and the wait gate belong to this one probe: a timed-out
        // round's threads then write into their own abandoned set, never bleed
        // into the next round
        val ok = BooleanArray(hosts.size)

        val done = CountDownLatch(hosts.size)

        hosts.forEachIndexed { index, host ->
            Thread {
                ok[index] = runCatching {
                    val conn = CertTrust.open(URL("$host/app/manifest-android.json"))

                    conn.connectTimeout = WAIT
                    conn.readTimeout = WAIT
                    conn.useCaches = false
                    conn.setRequestProperty("X-Prono-Android", "1")

                    try {
                        if (conn.responseCode != 200) {
                            return@runCatching false
                        }

                        // Content anchor: the answer must parse as the manifest
                        // and carry its code key, not just any page
                        val body = conn.inputStream.bufferedReader().use { it.readText() }

                        JSONObject(body).has("code")
                    } finally {
                        conn.disconnect()
                    }
                }.getOrDefault(false)

                done.countDown()
            }.start()
        }

        // The budget for all probes is the per-host wait plus headroom; a host
        // that would answer later than that is not worth switching for
        done.await((WAIT + 1000).toLong(), TimeUnit.MILLISECONDS)

        // Still-running probes hold their own slots; the result that matters
        // is read only for those that finished inside the budget
        return hosts.indices.firstOrNull { ok[it] }?.let { hosts[it] }
    }
}
