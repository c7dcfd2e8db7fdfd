package uk.co.pelvirel.murtapp.util

import java.net.URI
import java.util.Locale

object UrlUtils {
    /**
     * Trims the input; blank gives defaultUrl and input without a scheme (host:port is none) gets
     * https://. Gives the URL only when it is http(s) with a host, else null.
     */
    fun normaliseUserUrl(rawUrl: String, defaultUrl: String): String? {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return defaultUrl
        val url = if (SCHEME.containsMatchIn(trimmed)) trimmed else "https://$trimmed"
        return url.takeIf { originOf(it).isNotEmpty() }
    }

    /** scheme://host, with :port only when the URL names one; empty when it is not http(s) with a host. */
    fun originOf(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull() ?: return ""
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)
        if ((scheme != "http" && scheme != "https") || host.isNullOrEmpty()) return ""
        return if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
    }

    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d)")
}
