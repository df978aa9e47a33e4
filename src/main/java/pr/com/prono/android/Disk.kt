/*
 * Keeps app data under filesDir/disk in three areas: a text key-value store, one archive per media
 * group, and a scratch directory of part files. keep() records the URLs each group wants and calls
 * sync(), which runs on one background thread. There, harvest() copies items out of other
 * archives, archives no longer wanted are deleted, and pack() rebuilds each group, downloading
 * missing items with fetch(). The index built by held() is then refreshed; serve() answers WebView
 * GET requests from it with byte-range support. take() streams HTTPS image responses through Tee,
 * whose complete copies land in a size-capped map that pack() reuses instead of downloading again.
 */
package pr.com.prono.android

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * fetcher is a single-thread executor, so sync runs and warm() execute one after another and never
 * at the same time.
 */
class Disk(private val app: MainActivity) {

    companion object {
        const val SEEN_LIST = "gc.json"
        /**
         * Per-download limit of 64 MiB, checked against both the declared Content-Length and the
         * bytes actually read.
         */
        const val MAX_BODY = 64L * 1024 * 1024
        /**
         * Total of 256 MiB for copies kept by hold().
         */
        const val TAKEN_CAP = 256L * 1024 * 1024
    }

    private val root = File(app.filesDir, "disk")
    private val store = File(root, "store")
    private val media = File(root, "media")
    private val parts = File(media, "parts")
    private val fetcher = Executors.newSingleThreadExecutor()
    /**
     * One or more slash-separated segments; only segments after the first may contain dots, so
     * "client/gc.json" matches while "/a" and "a//b" do not.
     */
    private val name = Regex("^[A-Za-z0-9_-]+(/[A-Za-z0-9_.-]+)*$")
    /**
     * A single segment with no dots or slashes, so archive(group) always names a file directly
     * inside media.
     */
    private val group = Regex("^[A-Za-z0-9_-]+$")
    /**
     * Either bound may be empty; find() only looks at the first range of a multi-range header.
     */
    private val range = Regex("bytes=(\\d*)-(\\d*)")

    /**
     * Where one item lives inside an archive: its byte offset and length, plus the type taken from
     * the metadata entry.
     */
    private class Held(val file: File, val address: Long, val size: Long, val type: String)
    /**
     * A standalone copy of one item in the parts directory.
     */
    private class Taken(val file: File, val type: String, val size: Long)

    /**
     * True from the moment a sync task is queued until it finishes.
     */
    private val syncing = AtomicBoolean(false)
    /**
     * Insertion order doubles as age: hold() removes and re-inserts a URL, so iteration starts at
     * the oldest entry. Guarded by this object's monitor, as is moved.
     */
    private val taken = LinkedHashMap<String, Taken>()
    /**
     * Copies made by harvest(); cleared only after a sync pass that no newer keep() call
     * interrupted.
     */
    private val moved = HashMap<String, Taken>()
    /**
     * Set when sync() is called while a run is active, so the run loops again with the newer
     * groups.
     */
    @Volatile private var again = false

    private fun spot(n: String): File? {
        // The regex alone accepts "a/..", so the ".." check is what keeps a key from leaving
        // store.
        if (n.isEmpty() || !name.matches(n) || n.contains("..")) return null
        return File(store, n)
    }

    private fun put(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // Writing to a sibling .tmp and renaming means a reader sees the old file or the complete
        // new one; list() and stat() skip .tmp files.
        val part = File(file.parentFile, file.name + ".tmp")
        part.writeBytes(bytes)
        if (!part.renameTo(file)) { file.writeBytes(bytes); part.delete() }
    }

    fun read(n: String): String? = runCatching {
        // Null for an invalid name, a missing file or any read error.
        spot(n)?.takeIf { it.isFile }?.readText()
    }.getOrNull()

    fun write(n: String, text: String): Boolean = runCatching {
        val file = spot(n) ?: return@runCatching false
        put(file, text.toByteArray())
        true
    }.getOrDefault(false)

    fun drop(n: String): Boolean = runCatching {
        // Returns true for an invalid name or a missing file as well; false only when deletion
        // throws.
        spot(n)?.takeIf { it.isFile }?.delete()
        true
    }.getOrDefault(false)

    fun list(prefix: String): JSONArray {
        val out = JSONArray()
        if (store.isDirectory) {
            store.walkTopDown().filter { it.isFile && !it.name.endsWith(".tmp") }.forEach {
                val key = it.relativeTo(store).invariantSeparatorsPath
                // Keys use forward slashes on every platform, so a prefix such as "client/"
                // matches the same way everywhere; an empty prefix returns every key.
                if (key.startsWith(prefix)) out.put(key)
            }
        }
        return out
    }

    private fun bulk(dir: File): Long = runCatching {
        // Counts 0 when the walk fails.
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)

    /**
     * Each section is gathered inside its own runCatching, so a failure leaves that section
     * partial instead of failing the whole report.
     */
    fun stat(): JSONObject {
        val files = JSONArray()
        runCatching {
            if (store.isDirectory) store.walkTopDown()
                .filter { it.isFile && !it.name.endsWith(".tmp") }
                .forEach { files.put(JSONObject().put("name", it.relativeTo(store).invariantSeparatorsPath).put("size", it.length())) }
        }
        val groups = JSONArray()
        runCatching {
            media.listFiles()?.filter { it.isFile && it.name.endsWith(".v31np") }?.forEach { arch ->
                val items = JSONArray()
                runCatching {
                    // An archive that cannot be read still appears, with its file size and an
                    // empty item list.
                    val entries = psnpf1031r5_read(arch) ?: return@runCatching
                    val kinds = runCatching { metadata(arch, entries) }.getOrDefault(emptyMap())
                    for (entry in entries) {
                        if (entry.key == "psnpf1031r5_Ù.ù--Metadata" || entry.key == SEEN_LIST) continue
                        items.put(JSONObject().put("url", entry.key).put("size", entry.size)
                            .put("type", kinds[entry.key] ?: "application/octet-stream"))
                    }
                }
                groups.put(JSONObject().put("group", arch.name.removeSuffix(".v31np"))
                    .put("size", arch.length()).put("items", items))
            }
        }
        val other = JSONArray()
        var scratch = 0L
        runCatching {
            // Part files are summed into one scratch figure; store files and archives are already
            // reported above; everything else, including store .tmp files, is listed one by one.
            if (root.isDirectory) root.walkTopDown().filter { it.isFile }.forEach {
                when {
                    it.startsWith(parts) -> scratch += it.length()
                    it.startsWith(store) && !it.name.endsWith(".tmp") -> {}
                    it.parentFile == media && it.name.endsWith(".v31np") -> {}
                    else -> other.put(JSONObject().put("name", it.relativeTo(root).invariantSeparatorsPath).put("size", it.length()))
                }
            }
        }
        val merged = JSONArray()
        if (parts.isDirectory) merged.put(JSONObject().put("name", "media/parts").put("size", scratch))
        for (i in 0 until other.length()) merged.put(other.get(i))
        // mirror and mesh totals come from directories outside root.
        merged.put(JSONObject().put("name", "mirror").put("size", bulk(File(app.filesDir, "mirror"))))
        var mesh = 0L
        runCatching {
            val ids = File(app.filesDir, "pronal").listFiles()
            mesh = ids?.filter { it.isDirectory }?.sumOf { bulk(File(it, "psnpn1117r2_packets")) } ?: 0L
        }
        merged.put(JSONObject().put("name", "mesh").put("size", mesh))
        val total = runCatching { app.filesDir.totalSpace }.getOrDefault(0L)
        val free = runCatching { app.filesDir.usableSpace }.getOrDefault(0L)
        return JSONObject().put("device_total", total).put("device_free", free)
            .put("store", files).put("media", groups).put("other", merged)
    }

    fun wipe() {
        // The wanted groups and the index are reset before deletion, so serve() and take() stop
        // pointing into archives that are about to vanish.
        groups = emptyMap()
        index = emptyMap()
        synchronized(this) { taken.clear(); moved.clear() }
        runCatching { root.deleteRecursively() }
    }

    private fun archive(group: String): File = File(media, "$group.v31np")

    // The metadata entry holds one "url\ttype" line per stored item.
    private fun metadata(file: File, entries: List<StoredItem>): Map<String, String> {
        // Without a metadata entry every item falls back to application/octet-stream.
        val meta = entries.firstOrNull { it.key == "psnpf1031r5_Ù.ù--Metadata" } ?: return emptyMap()
        val bytes = ByteArray(meta.size.toInt())
        RandomAccessFile(file, "r").use { raf -> raf.seek(meta.address); raf.readFully(bytes) }
        val map = HashMap<String, String>()
        for (row in String(bytes).split("\r\n")) {
            val tab = row.indexOf('\t')
            if (tab > 0) map[row.substring(0, tab)] = row.substring(tab + 1)
        }
        return map
    }

    /**
     * Null means stale. held() builds it lazily, while serve() and take() only read it and treat
     * null as "nothing stored".
     */
    @Volatile private var index: Map<String, Held>? = null

    /**
     * Archives are scanned in listFiles() order; when a URL sits in two archives, the first one
     * seen wins. Unreadable archives are skipped.
     */
    private fun held(): Map<String, Held> {
        index?.let { return it }
        val map = HashMap<String, Held>()
        media.listFiles()?.filter { it.isFile && it.name.endsWith(".v31np") }?.forEach { arch ->
            val entries = psnpf1031r5_read(arch) ?: return@forEach
            val kinds = runCatching { metadata(arch, entries) }.getOrDefault(emptyMap())
            for (entry in entries) {
                if (entry.key == "psnpf1031r5_Ù.ù--Metadata" || entry.key == SEEN_LIST) continue
                if (!map.containsKey(entry.key)) {
                    map[entry.key] = Held(arch, entry.address, entry.size,
                        kinds[entry.key] ?: "application/octet-stream")
                }
            }
        }
        // Published only once complete, so readers never see a half-built map.
        index = map
        return map
    }

    @Volatile private var groups: Map<String, List<String>> = emptyMap()

    /**
     * Expects an object mapping group names to arrays of URLs. Keys failing the group pattern,
     * links that are not http or https, and duplicates are dropped; a group left with no links is
     * omitted, so its archive is deleted on the next sync. Null clears every group.
     */
    fun keep(json: JSONObject?) {
        val want = HashMap<String, List<String>>()
        if (json != null) {
            for (key in json.keys()) {
                if (!group.matches(key)) continue
                val list = json.optJSONArray(key) ?: continue
                val links = (0 until list.length()).map { list.optString(it) }
                    .filter { it.startsWith("https://") || it.startsWith("http://") }.distinct()
                if (links.isNotEmpty()) want[key] = links
            }
        }
        groups = want
        sync()
    }

    private fun sync() {
        // Only one task runs at a time; a concurrent call just asks the running task for another
        // pass.
        if (!syncing.compareAndSet(false, true)) { again = true; return }
        fetcher.execute {
            try {
                do {
                    again = false
                    // A snapshot; later checks compare identity with groups to notice a newer
                    // keep() call.
                    val want = groups
                    media.mkdirs()
                    // Runs before the deletions below, so items in archives about to be removed
                    // are copied out first.
                    harvest(want)
                    media.listFiles()?.forEach { file ->
                        if (file.isFile && file.name.endsWith(".v31np")
                            && !want.containsKey(file.name.removeSuffix(".v31np"))) file.delete()
                        if (file.isFile && file.name.endsWith(".tmp")) file.delete()
                    }
                    for ((name, links) in want) {
                        // Stops packing as soon as a newer set arrives; again is set then, so the
                        // loop starts over.
                        if (groups !== want) break
                        pack(name, links)
                    }
                    // Clearing the index first forces held() to rebuild it from the archives now
                    // on disk.
                    index = null
                    val now = held()
                    // Only when no newer set arrived: taken copies that are now archived are
                    // dropped, and so are all moved copies. Otherwise moved survives for the next
                    // pass.
                    if (groups === want) synchronized(this) {
                        taken.keys.filter { now.containsKey(it) }.forEach { taken.remove(it)?.file?.delete() }
                        moved.values.forEach { it.file.delete() }
                        moved.clear()
                    }
                } while (again)
            } catch (_: Exception) {
            } finally {
                // The flag is cleared before again is checked once more.
                syncing.set(false)
                // A call that came after the last look at again, but before the flag cleared,
                // starts the next run.
                if (again) sync()
            }
        }
    }

    /**
     * Rebuilds a group archive so it holds exactly the wanted links that could be obtained. It
     * returns early when the archive already has every link and nothing extra. Example: archive
     * holds a and b, links are b and c, and c downloads; keep becomes [b, c] and a is dropped.
     */
    private fun pack(group: String, links: List<String>) {
        val arch = archive(group)
        val current = psnpf1031r5_read(arch) ?: emptyList()
        val live = current.filter { it.key != "psnpf1031r5_Ù.ù--Metadata" && it.key != SEEN_LIST }.associateBy { it.key }
        // Seeded from the existing metadata, so kept items keep their types.
        val kinds = HashMap<String, String>(runCatching { metadata(arch, current) }.getOrDefault(emptyMap()))
        val settled = links.toSet()
        val arriving = links.filter { it !in live }
        if (arriving.isEmpty() && live.keys.all { it in settled }) return
        parts.mkdirs()
        val fresh = HashMap<String, File>()
        try {
            for (link in arriving) {
                // The part file is named by the SHA-1 hex of the URL.
                val part = File(parts, sum(link))
                // A link that can be neither reused nor fetched is left out and retried on a later
                // sync, because it is still missing from the archive.
                val type = reuse(link, part) ?: fetch(link, part) ?: continue
                fresh[link] = part
                kinds[link] = type
            }
            val keep = links.filter { it in live || it in fresh }.sorted()
            if (keep.isEmpty()) { arch.delete(); return }
            val meta = keep.joinToString("") { "$it\t${kinds[it] ?: "application/octet-stream"}\r\n" }.toByteArray()
            val pieces = ArrayList<WriteEntry>()
            // Opened only when existing entries must be copied; the WriteEntry lambdas read from
            // it, so it is closed only after the layout call returns.
            var source: RandomAccessFile? = if (live.isEmpty()) null else RandomAccessFile(arch, "r")
            try {
                for (link in keep) {
                    val downloaded = fresh[link]
                    if (downloaded != null) {
                        // Each WriteEntry carries its size up front and a callback that writes its
                        // bytes.
                        pieces += WriteEntry(link, downloaded.length()) {
                            FileInputStream(downloaded).use { input -> input.copyTo(it) }
                        }
                    } else {
                        val kept = live[link]!!
                        pieces += WriteEntry(link, kept.size) {
                            val buf = ByteArray(65536)
                            var left = kept.size
                            // Copies the kept range in 64 KiB chunks from its offset and stops
                            // early on a short read.
                            source!!.seek(kept.address)
                            while (left > 0) {
                                val read = source!!.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                                if (read <= 0) break
                                it.write(buf, 0, read); left -= read
                            }
                        }
                    }
                }
                // Only the "gc" group gets a SEEN_LIST entry, built by rows() from the final sizes
                // and types.
                if (group == "gc") {
                    val sizes = LinkedHashMap<String, Long>()
                    for (link in keep) sizes[link] = (fresh[link]?.length() ?: live[link]!!.size)
                    val seen = rows(sizes, kinds)
                    pieces += WriteEntry(SEEN_LIST, seen.size.toLong()) { it.write(seen) }
                }
                pieces += WriteEntry("psnpf1031r5_Ù.ù--Metadata", meta.size.toLong()) { it.write(meta) }
                psnpf1031r5_B_a_i__Layout(arch, pieces.sortedBy { it.key })
            } finally {
                source?.close()
            }
        } finally {
            // Downloaded parts are deleted whether or not the archive write succeeded.
            fresh.values.forEach { it.delete() }
        }
    }

    /**
     * 40 lowercase hex characters.
     */
    private fun sum(url: String): String =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Downloads into to and returns the content type. Returns null for a non-200 status, a body
     * over MAX_BODY (declared or counted), or any error.
     */
    private fun fetch(url: String, to: File): String? {
        var c: HttpURLConnection? = null
        return try {
            val uri = Uri.parse(url)
            val site = "${uri.scheme}://${uri.host}"
            c = CertTrust.open(URL(url))
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.useCaches = false
            // site drops path and port; the extra header and cookie are sent only to origins
            // listed in app.origins.
            if (site in app.origins) {
                c.setRequestProperty("X-Prono-Android", "1")
                val cookie = Web.cookie(site)
                if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
            }
            // contentLengthLong is -1 when the length is unknown, which passes here; the read loop
            // then enforces the limit.
            if (c.responseCode != 200 || c.contentLengthLong > MAX_BODY) return null
            var total = 0L
            var abandoned = false
            FileOutputStream(to).use { out ->
                c.inputStream.use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val read = input.read(buf); if (read < 0) break
                        total += read
                        // The chunk that crosses the limit is not written.
                        if (total > MAX_BODY) { abandoned = true; break }
                        out.write(buf, 0, read)
                    }
                }
            }
            if (abandoned) return null
            c.contentType ?: "application/octet-stream"
        } catch (_: Throwable) {
            null
        } finally {
            c?.disconnect()
        }
    }

    /**
     * Answers only GET requests whose exact URL string is in the index; null, also when the index
     * is not built, lets the WebView load the resource itself. The requested slice is read fully
     * into memory.
     */
    fun serve(request: WebResourceRequest): WebResourceResponse? {
        if (request.method != "GET") return null
        val want = request.url.toString()
        val hit = index?.get(want) ?: return null
        return try {
            // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html", with no
            // encoding passed.
            val type = hit.type.substringBefore(';').trim()
            val size = hit.size
            val headers = HashMap<String, String>()
            headers["Accept-Ranges"] = "bytes"
            headers["Access-Control-Allow-Origin"] = "*"
            var start = 0L
            var end = size - 1
            var status = 200
            val ask = request.requestHeaders.entries.firstOrNull { it.key.equals("range", true) }?.value
            val byte = if (ask != null) range.find(ask) else null
            // With size 0 any Range is ignored: end stays -1 and the answer is 200 with an empty
            // body.
            if (byte != null && size > 0) {
                val first = byte.groupValues[1]
                val last = byte.groupValues[2]
                start = if (first.isNotEmpty()) first.toLong() else 0L
                // For size 1000: "bytes=200-" gives 200..999, "bytes=-100" gives 900..999, and
                // "bytes=0-5000" is clipped to 0..999.
                end = if (last.isNotEmpty()) last.toLong() else size - 1
                // "bytes=-N" asks for the last N bytes
                if (first.isEmpty() && last.isNotEmpty()) { start = maxOf(0L, size - last.toLong()); end = size - 1 }
                end = minOf(end, size - 1)
                if (start > end || start >= size) {
                    headers["Content-Range"] = "bytes */$size"
                    return WebResourceResponse(type, null, 416, "Range Not Satisfiable", headers, ByteArrayInputStream(ByteArray(0)))
                }
                status = 206
                headers["Content-Range"] = "bytes $start-$end/$size"
            }
            val body = ByteArray(maxOf(end - start + 1, 0L).toInt())
            RandomAccessFile(hit.file, "r").use { raf ->
                raf.seek(hit.address + start)
                raf.readFully(body)
            }
            headers["Content-Length"] = body.size.toString()
            WebResourceResponse(type, null, status, if (status == 206) "Partial Content" else "OK", headers, ByteArrayInputStream(body))
        } catch (_: Throwable) { null }
    }

    /**
     * Takes the earlier client/gc.json from the store and keeps only rows whose link is still
     * kept, updating their size and type. With no readable file it starts from an empty array.
     */
    private fun rows(sizes: Map<String, Long>, kinds: Map<String, String>): ByteArray {
        val out = JSONArray()
        runCatching {
            val old = JSONArray(read("client/gc.json") ?: "[]")
            for (i in 0 until old.length()) {
                val row = old.optJSONObject(i) ?: continue
                val link = row.optString("link")
                val size = sizes[link] ?: continue
                out.put(row.put("size", size).put("type", kinds[link] ?: "application/octet-stream"))
            }
        }
        return out.toString().toByteArray()
    }

    // Copies items that are wanted by a group but stored in another archive out to
    // part files, so that pack() can reuse them instead of downloading again.
    private fun harvest(want: Map<String, List<String>>) {
        val saved = held()
        for ((group, links) in want) {
            val current = psnpf1031r5_read(archive(group)) ?: emptyList()
            val live = current.map { it.key }.toHashSet()
            for (link in links) {
                if (link in live) continue
                // Skips links already copied in an earlier pass whose copies have not been cleared
                // yet.
                if (synchronized(this) { link in moved }) continue
                val kept = saved[link] ?: continue
                try {
                    parts.mkdirs()
                    // The ".moved" suffix keeps these apart from pack()'s part files, which use
                    // the bare hash.
                    val part = File(parts, sum(link) + ".moved")
                    RandomAccessFile(kept.file, "r").use { raf ->
                        FileOutputStream(part).use { out ->
                            val buf = ByteArray(65536)
                            var left = kept.size
                            raf.seek(kept.address)
                            while (left > 0) {
                                val read = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                                if (read <= 0) break
                                out.write(buf, 0, read); left -= read
                            }
                        }
                    }
                    // Recorded only after the whole copy succeeded.
                    synchronized(this) { moved[link] = Taken(part, kept.type, kept.size) }
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Prefers taken over moved. It copies rather than moves, so the source stays available to
     * other groups; null on failure lets pack() fall back to fetch().
     */
    @Synchronized
    private fun reuse(url: String, to: File): String? {
        val held = taken[url] ?: moved[url] ?: return null
        return runCatching {
            held.file.copyTo(to, overwrite = true)
            held.type
        }.getOrNull()
    }

    // Keeps a downloaded image, evicting the oldest ones once the total exceeds TAKEN_CAP.
    @Synchronized
    private fun hold(url: String, next: Taken) {
        // Replacing a URL deletes its previous file.
        taken.remove(url)?.file?.delete()
        taken[url] = next
        var used = taken.values.sumOf { it.size }
        val it = taken.entries.iterator()
        // The newest entry is always kept, even alone above the cap. With entries of 200 and 100
        // MiB the total is 300, so the 200 MiB one is evicted.
        while (used > TAKEN_CAP && taken.size > 1) {
            val oldest = it.next()
            used -= oldest.value.size
            oldest.value.file.delete()
            it.remove()
        }
    }

    /**
     * Puts a counter in part names, so concurrent takes of the same URL write to different files.
     */
    private val turn = AtomicInteger()

    /**
     * Intercepts HTTPS GET requests whose Accept starts with image/, that carry no Range and are
     * not archived. Null on a non-200 status, a non-image type, an oversize body or any error
     * leaves the load to the WebView.
     */
    fun take(request: WebResourceRequest): WebResourceResponse? {
        if (request.method != "GET") return null
        val url = request.url
        if (url.scheme != "https") return null
        val headers = request.requestHeaders
        if (headers.none { it.key.equals("accept", true) && it.value.startsWith("image/") }) return null
        if (headers.any { it.key.equals("range", true) }) return null
        val want = url.toString()
        if (index?.containsKey(want) == true) return null
        return try {
            val site = "${url.scheme}://${url.host}"
            val c = CertTrust.open(URL(want))
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.useCaches = false
            // Request headers are forwarded except Accept-Encoding.
            for ((key, value) in headers) if (!key.equals("accept-encoding", true)) c.setRequestProperty(key, value)
            if (site in app.origins) {
                c.setRequestProperty("X-Prono-Android", "1")
                val cookie = Web.cookie(site)
                if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
            }
            val type = c.contentType ?: ""
            if (c.responseCode != 200 || !type.startsWith("image/") || c.contentLengthLong > MAX_BODY) {
                c.disconnect()
                return null
            }
            parts.mkdirs()
            // For example "<hash>.7.got".
            val part = File(parts, sum(want) + "." + turn.incrementAndGet() + ".got")
            val keep = HashMap<String, String>()
            // headerFields lists the status line under a null key, which is skipped; repeated
            // headers are joined with ", ".
            for ((key, values) in c.headerFields) {
                if (key == null) continue
                if (dropped.any { it.equals(key, true) }) continue
                keep[key] = values.joinToString(", ")
            }
            WebResourceResponse(type.substringBefore(';').trim(), null, 200, "OK", keep, Tee(want, type, part, c))
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Compared case-insensitively.
     */
    private val dropped = listOf("content-encoding", "transfer-encoding", "content-length", "set-cookie")

    // Passes the response body through while copying it to a part file; a complete copy is kept via hold().
    private inner class Tee(
        private val url: String,
        private val type: String,
        private val part: File,
        private val c: HttpURLConnection,
    ) : InputStream() {
        // Both streams open on construction, so the part file exists as soon as take() returns.
        private val input = c.inputStream
        private val out = FileOutputStream(part)
        private var total = 0L
        private var done = false

        override fun read(): Int {
            val buf = ByteArray(1)
            // A single-byte read goes through the bulk read, so it is counted and copied the same
            // way.
            return if (read(buf, 0, 1) <= 0) -1 else buf[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val got = try { input.read(b, off, len) }
            catch (e: IOException) { end(false); throw e }
            // End of stream keeps the copy; later reads that return -1 again find done already
            // set.
            if (got < 0) { end(true); return got }
            if (!done) {
                total += got
                // After a failed write or passing the limit the copy is abandoned, but bytes still
                // reach the reader.
                if (total > MAX_BODY || runCatching { out.write(b, off, got) }.isFailure) end(false)
            }
            return got
        }

        override fun available(): Int = input.available()
        // Closing before end of stream discards the partial copy; after end() ran, the call inside
        // close() does nothing.
        override fun close() { end(false); runCatching { input.close() }; c.disconnect() }

        // Runs only once, because of done; only a complete, non-empty copy is passed to hold().
        private fun end(whole: Boolean) {
            if (done) return
            done = true
            runCatching { out.close() }
            if (whole && total > 0) hold(url, Taken(part, type, total)) else part.delete()
        }
    }

    /**
     * Queued on fetcher, so it runs in order with sync tasks. It deletes every file in parts and
     * builds the index ahead of time, so serve() can answer straight away.
     */
    fun warm() {
        fetcher.execute {
            runCatching { parts.listFiles()?.forEach { it.delete() } }
            runCatching { held() }
        }
    }
}
