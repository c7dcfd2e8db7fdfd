/*
 * Starts MainActivity under Robolectric and prints the URL its web view was asked to load and
 * which of four views are visible; it asserts nothing, so it fails only if launch throws.
 */
package uk.co.pelvirel.murtapp

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric and prints what its screen shows: `mvn -q test -Dtest=LaunchApp`. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling first lets posted startup work run before visibility is read.
        shadowOf(activity.mainLooper).idle()
        val binding = activity.binding
        val overlays = mapOf(
            "loading overlay" to binding.loadingOverlay, "error overlay" to binding.errorOverlay,
            "settings" to binding.settingsContainer, "web view" to binding.webView,
        ).filterValues { it.visibility == View.VISIBLE }.keys
        println("MurtApp started. Web view loads: ${shadowOf(binding.webView).lastLoadedUrl}")
        println("Visible: ${overlays.joinToString()}")
    }
}
