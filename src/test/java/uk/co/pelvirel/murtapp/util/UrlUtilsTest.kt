/*
 * Checks UrlUtils: normaliseUserUrl trims input, falls back to the default when blank, adds https
 * to bare hosts while keeping ports and paths, and returns null for non-web schemes or hostless
 * text; originOf keeps only scheme, host and port.
 */
package uk.co.pelvirel.murtapp.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrlUtilsTest {
    @Test
    fun normaliseUserUrlAndOriginOfRules() {
        val default = "https://example.com/"
        assertEquals(default, UrlUtils.normaliseUserUrl("   ", default))
        assertEquals("https://news.test/a", UrlUtils.normaliseUserUrl(" news.test/a ", default))
        assertEquals("http://news.test:8080/", UrlUtils.normaliseUserUrl("http://news.test:8080/", default))
        assertEquals("https://news.example.test:8443/live", UrlUtils.normaliseUserUrl("news.example.test:8443/live", default))
        assertEquals("https://localhost:8080", UrlUtils.normaliseUserUrl("localhost:8080", default))
        // Each rejected input is passed as the assertion message, so a failure names it.
        for (bad in listOf("not a url", "ftp://x", "https://", "mailto:me@news.test", "javascript:alert(1)")) {
            assertNull(bad, UrlUtils.normaliseUserUrl(bad, default))
        }
        assertEquals("https://site.test", UrlUtils.originOf("https://site.test/path?q=1"))
        assertEquals("http://site.test:8080", UrlUtils.originOf("http://site.test:8080/x"))
        // originOf gives an empty string, not null, for empty, about: and file: URLs.
        for (none in listOf("", "about:blank", "file:///sdcard/x.html")) {
            assertEquals("", UrlUtils.originOf(none))
        }
    }
}
