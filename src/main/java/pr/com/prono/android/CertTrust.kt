package pr.com.prono.android

import java.net.HttpURLConnection
import java.net.URL

/** Opens connections to the app's own hosts, trusted as the platform trusts them. */
object CertTrust {
    fun open(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection
}
