package pr.com.prono.android

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream

// Offline page mirror: pages answer from disk the moment they open,
// then fresh copies replace them in the background (stale-while-
// revalidate).
class Mirror(private val app: MainActivity) {

  companion object {
    const val SHELL = "/in"
    const val CHAT = "/windows/chat"
    const val PAGES = "pages"
    const val STATIC = "static"
    const val STATE = "state"
    const val KEEP = 200
  }

  private val root = File(app.filesDir, "mirror")
  // Two worker threads for background revalidation and asset work.
  private val io = Executors.newScheduledThreadPool(2)
  // In-flight tracking so one URL is never refreshed twice at once.
  private val busy = ConcurrentHashMap.newKeySet<String>()
  // Last request headers seen for a page key, replayed by the idle
  // sweep so it revalidates like the page session does.
  @Volatile private var pageHeaders: Map<String, String>? = null
  // Time of the last forced reload; reloads are debounced to one per 30 s.
  @Volatile private var reloaded = 0L

  /**
   * A SHA-1 hex name is always 40 filesystem-safe characters, whatever the origin or key holds.
   */
  private fun hex(s: String) =
    MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
      .joinToString("") { "%02x".format(it) }

  private fun dir(origin: String, kind: String): File =
    File(File(root, hex(origin)), kind).apply { mkdirs() }

  private val shellPath = Regex("""^/in(/@app(/.*)?)?$""")
  private val staticPath = Regex("""^/(css|js|vendor)/""")
  /**
   * The first character cannot be a dot, so names such as "..js" are rejected.
   */
  private val distPath = Regex("""^/in/[A-Za-z0-9_-][A-Za-z0-9._-]*\.(js|wasm|css)$""")

  private val windowPath = Regex("""^/windows/""")
  // Keys stored in the page class: the shell and window pages.
  private fun page(path: String) = path == SHELL || windowPath.containsMatchIn(path)
  // Keys whose stored copy must prove it is a healthy page.
  private fun core(key: String) = key == SHELL || key == CHAT
  // The shell counts as healthy only when it carries the boot cover.
  private val spaMark = "id=\"boot-cover\""

  // Mirror entry key of a request, or null when it isn't cacheable.
  private fun key(uri: Uri): String? {
    val path = uri.path ?: return null
    // "/in", "/in/@app" and "/in/@app/x" all share the single SHELL entry.
    if (shellPath.matches(path)) return SHELL

    // getQueryParameter throws on non-hierarchical URIs. Only a missing type, 0 or 1 is cached.
    if (path == CHAT) return if (runCatching { uri.getQueryParameter("type") }.getOrNull()
        .let { it == null || it == "0" || it == "1" }) CHAT else null

    // Window pages are keyed together with their query string.
    if (windowPath.containsMatchIn(path)) return "$path${uri.encodedQuery?.let { "?$it" } ?: ""}"

    // PHP under static folders is dynamic and always goes live.
    if ((staticPath.containsMatchIn(path) && !path.endsWith(".php")) || distPath.matches(path))
      return path

    return null
  }

  private fun pack(origin: String, key: String): File =
    File(dir(origin, if (page(key)) PAGES else STATIC), "${hex(key)}.b")

  private fun meta(origin: String, key: String): File =
    File(dir(origin, if (page(key)) PAGES else STATIC), "${hex(key)}.h")

  private fun put(file: File, data: ByteArray) {
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeBytes(data)
    // If the rename fails, the file is written directly, which is not atomic.
    if (!tmp.renameTo(file)) { file.writeBytes(data); tmp.delete() }
  }

  private fun write(origin: String, key: String, headers: JSONObject, body: ByteArray, csrf: String?) {
    put(pack(origin, key), body)
    put(meta(origin, key), JSONObject()
      .put("key", key).put("headers", headers).put("csrf", csrf ?: "")
      .toString().toByteArray())
  }

  private fun readMeta(origin: String, key: String): JSONObject? {
    val m = meta(origin, key)
    // A record counts only when both its body and its metadata exist.
    if (!m.isFile || !pack(origin, key).isFile) return null
    return runCatching { JSONObject(m.readText()) }.getOrNull()
  }

  // CSRF from a page body (const CSRF = '...' / csrf_token / name=
  // "csrf_token" value="..."); null when the page carries none.
  private val csrfPage = Regex("""(?:const CSRF = '|csrf_token=|name="csrf_token" value=")([0-9a-f]{64})""")

  fun serve(request: WebResourceRequest): WebResourceResponse? {
    val url = request.url
    val origin = "${url.scheme}://${url.host}"
    if (origin !in app.origins) return null
    val path = url.path ?: return null

    // Mutating API calls may change what the cached pages show: schedule
    // a sweep that refreshes them, except for the listed actions and
    // talk side-calls.
    if (request.method != "GET") {
      if (mutation.containsMatchIn(path)) {
        val full = path + (url.query?.let { "?$it" } ?: "")
        // The query is included so that the action= skip list can match it.
        if (!mutationSkip.containsMatchIn(full)) sweep(origin)
      }
      return null
    }
    val key = key(url) ?: return null
    // Range requests are always served live.
    if (request.requestHeaders.keys.any { it.equals("range", true) }) return null

    // Remember the page session's request headers so the idle sweep
    // replays them.
    if (page(key)) pageHeaders = HashMap(request.requestHeaders)

    readMeta(origin, key)?.let { m ->
      respond(origin, key, m)?.let {
        if (page(key)) {
          // Mark the page as recently used and revalidate it in the background.
          meta(origin, key).setLastModified(System.currentTimeMillis())
          io.execute { refresh(origin, key, request.requestHeaders) }
        }
        return it
      }
    }

    // Cache miss: fetch now; only successful, healthy copies are persisted.
    val got = fetch(origin, key, request.requestHeaders) ?: return null
    // Non-200 answers are not cached; returning null lets WebView make the request itself.
    if (got.code != 200) return null
    val csrf = if (page(key)) token(got.body) else null
    if (!real(key, got.body, csrf)) return null
    // Trim runs after the write, so the new record carries the newest mtime and is kept. A storage
    // failure is swallowed and only loses the cached copy.
    runCatching { write(origin, key, got.headers, got.body, csrf); if (page(key)) trim(origin); prune(origin, key, got.body) }

    // When storing failed, this returns null and WebView loads the URL live.
    return readMeta(origin, key)?.let { respond(origin, key, it) }
  }

  // A core page is stored only when it carries a CSRF token or, for the
  // shell, the boot cover.
  private fun real(key: String, body: ByteArray, csrf: String?) = !core(key)
    || csrf != null
    || (key == SHELL && String(body).contains(spaMark))

  // When a healthy shell is stored, drop the dist bundles it no longer
  // references.
  private fun prune(origin: String, key: String, body: ByteArray) {
    if (key != SHELL) return
    val text = String(body)
    // Without the boot cover the body is not a real shell, and pruning against it would drop every
    // bundle.
    if (spaMark !in text) return
    // For example, "/in/app.js" referenced by the shell is kept, while other dist bundles are
    // deleted.
    val live = distRef.findAll(text).map { "/in/${it.groupValues[1]}" }.toSet()
    dropStatic(origin) { distPath.matches(it) && it !in live }
  }

  // Keeps only the KEEP most recently used page records (by metadata mtime).
  private fun trim(origin: String) {
    val d = dir(origin, PAGES)
    val records = d.listFiles()?.filter { it.name.endsWith(".h") } ?: return
    // KEEP is 200 records per origin.
    if (records.size <= KEEP) return
    records.sortedByDescending { it.lastModified() }
      .drop(KEEP)
      .forEach { h ->
        File(d, "${h.name.removeSuffix(".h")}.b").delete()
        h.delete()
      }
  }

  // Keys of the page records stored for an origin.
  private fun held(origin: String): List<String> =
    dir(origin, PAGES).listFiles()
      ?.filter { it.name.endsWith(".h") }
      ?.mapNotNull { runCatching { JSONObject(it.readText()).optString("key") }.getOrNull() }
      ?.filter { it.isNotEmpty() } ?: emptyList()

  // Refreshes every stored page without a query 3 s after a mutation;
  // mutations arriving meanwhile share the same sweep.
  private val sweeping = AtomicBoolean()
  private fun sweep(origin: String) {
    if (!sweeping.compareAndSet(false, true)) return
    io.schedule({
      // The flag is cleared when the task starts, so a mutation arriving during the refresh
      // schedules another sweep.
      sweeping.set(false)
      // No page has been served since start, so there are no headers to replay and the sweep is
      // skipped.
      val headers = pageHeaders ?: return@schedule
      held(origin).filter { '?' !in it }.forEach { refresh(origin, it, headers) }
    }, 3, TimeUnit.SECONDS)
  }

  private fun respond(origin: String, key: String, m: JSONObject): WebResourceResponse? = runCatching {
    val headers = m.optJSONObject("headers") ?: JSONObject()
    val map = HashMap<String, String>()
    var fullType = "application/octet-stream"
    for (k in headers.keys())
      // WebResourceResponse takes mime and charset apart. For example "text/html; charset=utf-8"
      // gives mime text/html and charset utf-8.
      if (k.equals("content-type", true)) fullType = headers.optString(k)
      else map[k] = headers.optString(k)
    val mime = fullType.substringBefore(';').trim()
    val charset = Regex("""charset=([^;]+)""", RegexOption.IGNORE_CASE)
      .find(fullType)?.groupValues?.get(1)?.trim()
      ?: if (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")) "UTF-8" else null
    // Status is always 200 because only 200 bodies are ever stored.
    WebResourceResponse(mime, charset, 200, "OK", map, pack(origin, key).inputStream())
  }.getOrNull()

  private class Got(val code: Int, val headers: JSONObject, val body: ByteArray)

  // Upstream headers that are not stored or passed on to WebView;
  // set-cookie goes to the WebView cookie jar instead.
  private val dropResponse = setOf("content-encoding", "content-length", "transfer-encoding", "connection", "keep-alive", "set-cookie")
  /**
   * Conditional headers are removed so the server answers with a full 200 rather than 304. The
   * Cookie header is replaced with Web.cookie(origin).
   */
  private val dropRequest = setOf("accept-encoding", "range", "cookie", "if-none-match", "if-modified-since", "content-type", "content-length")

  private fun fetch(origin: String, key: String, requestHeaders: Map<String, String>): Got? = runCatching {
    CertTrust.open(URL("$origin$key")).run {
      connectTimeout = 15000; readTimeout = 30000; useCaches = false
      instanceFollowRedirects = false
      requestHeaders.forEach { (k, v) ->
        if (k.lowercase() !in dropRequest) setRequestProperty(k, v)
      }
      setRequestProperty("X-Prono-Android", "1")
      val cookie = Web.cookie(origin)
      if (cookie.isNotEmpty()) setRequestProperty("Cookie", cookie)
      try {
        val code = responseCode
        // Set-Cookie headers go to the WebView cookie jar; the rest are
        // stored alongside the body.
        val headers = JSONObject()
        headerFields.forEach { (k, v) ->
          if (k == null) return@forEach
          if (k.equals("set-cookie", true)) v.forEach {
            CookieManager.getInstance().setCookie(origin, it)
          } else if (k.lowercase() !in dropResponse) headers.put(k, v.joinToString(", "))
        }
        // Only a 200 body is read; other codes keep an empty body.
        val body = if (code == 200) inputStream.use { i -> i.readBytes() } else ByteArray(0)
        Got(code, headers, body)
      } finally { disconnect() }
    }
  }.getOrNull()

  private fun token(body: ByteArray): String? =
    csrfPage.find(String(body))?.groupValues?.get(1)

  // Background revalidation. 401/403/3xx wipe the cached pages and reload
  // so a revoked session shows login, not cached pages.
  private fun refresh(origin: String, key: String, requestHeaders: Map<String, String>) {
    if (!busy.add(origin + key)) return
    try {
      // The value is "" when no record or token was stored, which never counts as drift.
      val prev = readMeta(origin, key)?.optString("csrf").orEmpty()
      val got = fetch(origin, key, requestHeaders) ?: return
      when (got.code) {
        in 300..399, 401, 403 -> { forget(); reload(origin) }
        200 -> {
          val csrf = token(got.body)
          // Never replace a working entry with a broken page.
          if (!real(key, got.body, csrf)) return
          // A changed CSRF token means a new session: drop the cached
          // pages and reload onto the fresh copy.
          val drifted = prev.isNotEmpty() && csrf != null && prev != csrf
          // Forget runs before the write so the fresh entry survives, and the reload runs after it
          // so the shell loads the new copy.
          if (drifted) forget()
          write(origin, key, got.headers, got.body, csrf)
          prune(origin, key, got.body)
          if (drifted) reload(origin)
        }
      }
    } catch (_: Exception) {}
    finally { busy.remove(origin + key) }
  }

  // Debounced to one reload per 30 seconds.
  private fun reload(origin: String) {
    val now = System.currentTimeMillis()
    // Refresh and sweep threads may all call this; extra calls within 30 s are ignored.
    if (now - reloaded < 30000) return
    reloaded = now
    app.runOnUiThread { app.web.loadUrl("$origin$SHELL") }
  }

  // Deletes the cached pages of every origin; static files stay.
  fun forget() {
    root.listFiles()?.forEach { origin ->
      File(origin, PAGES).listFiles()?.forEach { it.delete() }
    }
  }

  // Dist bundle references inside a shell page.
  private val distRef = Regex("""/in/([A-Za-z0-9_-][A-Za-z0-9._-]*\.(?:js|wasm|css))""")
  // Accepted asset pack paths.
  private val packPath = Regex("""^/pack/[0-9a-f]{16}\.bin$""")
  private val mutation = Regex("""^/API/(users|talks|theatre)(/|$)""")
  private val mutationSkip = Regex(
    "[?&]action=(socket_pass|devices|image_history|get|me|friends)(&|$)" +
    "|^/API/talks/(ice|call_log|get_members|get_my_groups)")

  private fun state(origin: String): JSONObject? {
    val f = File(dir(origin, STATE), "assets.json")
    if (!f.isFile) return null
    return runCatching { JSONObject(f.readText()) }.getOrNull()
  }

  private fun saveState(origin: String, stamp: String, files: JSONObject, packed: String) {
    put(File(dir(origin, STATE), "assets.json"), JSONObject()
      .put("stamp", stamp).put("files", files).put("packed", packed)
      .toString().toByteArray())
  }

  // Stamp of the stored asset state, only once its pack has been applied.
  fun stamp(origin: String): String {
    val s = state(origin) ?: return ""
    val stamp = s.optString("stamp")
    // An empty string means no applied state, for instance while an unpack is pending.
    return if (stamp.isNotEmpty() && s.optString("packed") == stamp) stamp else ""
  }

  // Deletes static records whose key is unreadable or matches the test.
  private fun dropStatic(origin: String, drop: (String) -> Boolean) {
    val d = dir(origin, STATIC)
    d.listFiles()?.filter { it.name.endsWith(".h") }?.forEach { h ->
      val key = runCatching { JSONObject(h.readText()).optString("key") }.getOrDefault("")
      if (key.isEmpty() || drop(key)) {
        File(d, "${h.name.removeSuffix(".h")}.b").delete()
        h.delete()
      }
    }
  }

  // Applies an asset manifest {stamp, pack, files}: static files whose
  // entry changed are dropped, and the pack is unpacked in the background.
  fun assets(origin: String, next: JSONObject?) {
    val m = next ?: return
    val stamp = m.optString("stamp").takeIf { it.isNotEmpty() } ?: return
    val files = m.optJSONObject("files") ?: return
    // A pack path outside the /pack/<16 hex>.bin form is treated as no pack.
    val packUrl = m.optString("pack").let { if (packPath.matches(it)) it else "" }
    io.execute {
      // Only one asset job runs per origin; a manifest arriving meanwhile is dropped.
      if (!busy.add(origin + "#assets")) return@execute
      try {
        val state = state(origin)
        val sameStore = state?.optString("stamp") == stamp
        // The same stamp with a pending pack skips the drop step and only retries the unpack.
        if (sameStore && (state?.optString("packed") == stamp || packUrl.isEmpty())) return@execute
        if (!sameStore) {
          // Drop static files whose manifest entry changed.
          val old = state?.optJSONObject("files")
          // A key missing from both manifests reads as "" on both sides and stays. With no earlier
          // state, every static record is dropped.
          dropStatic(origin) { old == null || old.optString(it) != files.optString(it) }
          // Without a pack the stamp is marked packed at once, so stamp() reports it right away.
          saveState(origin, stamp, files, if (packUrl.isEmpty()) stamp else "")
        }
        // The stamp counts as packed only after the pack was applied.
        if (packUrl.isNotEmpty() && unpack(origin, packUrl, files))
          saveState(origin, stamp, files, stamp)
      } catch (_: Exception) {} finally { busy.remove(origin + "#assets") }
    }
  }

  // Drops static records whose key starts with any of the given prefixes.
  fun drop(origin: String, prefixes: JSONArray?) {
    // Empty prefixes are removed because startsWith("") would match every key.
    val list = prefixes?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }
      ?: return
    if (list.isEmpty()) return
    io.execute { runCatching { dropStatic(origin) { key -> list.any { key.startsWith(it) } } } }
  }

  // Pack layout (gzip): a uint32be header length, a JSON {p,o,l,t} index,
  // then the concatenated bodies. Only static files listed in the
  // manifest and not yet stored are written; entries with an
  // out-of-range span are skipped.
  private fun unpack(origin: String, path: String, files: JSONObject): Boolean {
    val bytes = Web.get(origin, path)
    val all = GZIPInputStream(bytes.inputStream()).use { it.readBytes() }
    // ByteBuffer reads big-endian by default, matching the uint32be header. A length past the data
    // makes the String call throw, so the caller catches it and the stamp is not marked packed.
    val hlen = ByteBuffer.wrap(all, 0, 4).int
    val index = JSONArray(String(all, 4, hlen))
    val base = 4 + hlen
    for (i in 0 until index.length()) {
      val e = index.optJSONObject(i) ?: continue
      val p = e.optString("p")
      if (p.isEmpty() || !files.has(p)) continue
      if (!staticPath.containsMatchIn(p) || p.endsWith(".php")) continue
      // Stored files are never overwritten by a pack; a changed entry was already dropped by
      // assets().
      if (readMeta(origin, p) != null) continue
      val start = base + e.optInt("o")
      val len = e.optInt("l")
      // The start check also rejects a negative offset; together the two checks keep every copied
      // span between the end of the index and the end of the pack.
      if (start < base || len < 0 || start + len > all.size) continue
      val body = all.copyOfRange(start, start + len)
      write(origin, p, JSONObject().put("Content-Type", e.optString("t", "application/octet-stream")),
        body, null)
    }
    return true
  }
}
