/*
 * Hosts are lowercased with the root locale before comparing. The dot prefix keeps
 * "badexample.com" from matching "example.com", and a URI without a host is refused.
 */
package sj

import android.net.Uri
import java.util.Locale

object UrlDomainValidator {
    /** True when the URL's host is the app's domain or a host under it ("www.example.com" for "example.com"). */
    @JvmStatic
    fun isAllowed(uri: Uri, appDomain: String): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        val domain = appDomain.lowercase(Locale.ROOT)
        return host == domain || host.endsWith(".$domain")
    }
}
