package pr.com.prono.android

import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Keeps the files the user picks or shoots under files/picked and serves each to the page at
 * `<live host>/.picked/<name>`, so the page can load it like any of its own files.
 */
class Store(private val app: MainActivity) {

    companion object {
        const val PATH = "/.picked/"
    }

    private val dir = File(app.filesDir, "picked")

    // Copies the file in and returns the page's item: url, name, type and size.
    fun register(uri: Uri): JSONObject {
        val type = app.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
            ?: "application/octet-stream"
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "bin"
        val kept = File(dir.apply { mkdirs() }, "${UUID.randomUUID()}.$ext")
        app.contentResolver.openInputStream(uri)!!.use { input -> kept.outputStream().use { input.copyTo(it) } }
        val name = runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: kept.name
        return JSONObject().put("url", "${app.prefs.live}$PATH${kept.name}").put("name", name)
            .put("type", type).put("size", kept.length())
    }

    // The kept file of an item's url; only plain names inside the folder count.
    fun file(url: Uri): File? {
        val path = url.path ?: return null
        if ("${url.scheme}://${url.host}" !in app.origins || !path.startsWith(PATH)) return null
        return File(dir, path.removePrefix(PATH)).takeIf { it.parentFile == dir && it.isFile }
    }

    fun serve(request: WebResourceRequest): WebResourceResponse? {
        if (request.method != "GET") return null
        val file = file(request.url) ?: return null
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
        return WebResourceResponse(type, null, file.inputStream())
    }
}
