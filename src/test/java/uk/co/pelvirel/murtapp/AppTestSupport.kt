package uk.co.pelvirel.murtapp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.pelvirel.murtapp.data.AppPreferencesRepository
import uk.co.pelvirel.murtapp.databinding.FragmentSettingsBinding
import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision
import uk.co.pelvirel.murtapp.ui.SettingsFragment

// Plays Android's and the page's part for the app that Robolectric hosts.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

fun launch(intent: Intent? = null): MainActivity = start(intent).get()

val MainActivity.web get() = shadowOf(binding.webView)

fun saveStartUrl(url: String) = runBlocking {
    AppPreferencesRepository(RuntimeEnvironment.getApplication()).setSavedStartUrl(url)
}

fun remember(feature: BridgeFeature, decision: GrantDecision, origin: String = "https://site.test") = runBlocking {
    AppPreferencesRepository(RuntimeEnvironment.getApplication()).setOriginDecision(origin, feature, decision)
}

fun MainActivity.stored() = runBlocking { AppPreferencesRepository(this@stored).currentState() }

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The token that the injected script puts in the page's messages. */
private var pageToken = ""

/** The page at url finishes loading; gives the JavaScript interface that the injected script names. */
fun MainActivity.finishPage(url: String): Any {
    binding.webView.webViewClient.onPageFinished(binding.webView, url)
    idle()
    pageToken = Regex("var token = \"([\\w-]+)\"").find(web.lastEvaluatedJavascript)!!.groupValues[1]
    val name = Regex("__MurtBridge_\\w+").find(web.lastEvaluatedJavascript)!!.value
    return web.getJavascriptInterface(name)
}

/** The app's last answer to the page. */
fun MainActivity.answer(): JSONObject {
    val quoted = web.lastEvaluatedJavascript.substringAfterLast("__MurtAppNativeReceive(").removeSuffix(");")
    return JSONObject(JSONArray("[$quoted]").getString(0))
}

/** The page posts a message through the bridge; gives the app's answer, or null while it asks the user. */
fun MainActivity.post(bridge: Any, message: String): JSONObject? {
    val before = web.lastEvaluatedJavascript
    bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
    idle()
    return if (web.lastEvaluatedJavascript == before) null else answer()
}

private var lastId = 0

fun MainActivity.call(bridge: Any, command: String, payload: String = "{}") =
    post(bridge, """{"id":"$command-${++lastId}","command":"$command","payload":$payload,"token":"$pageToken"}""")

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

/** Answers the open grant dialog. */
fun answerDialog(allow: Boolean, remember: Boolean = false) {
    val dialog = latestDialog()!!
    if (remember) views<android.widget.CheckBox>(dialog.window!!.decorView).single().isChecked = true
    dialog.getButton(if (allow) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    idle()
}

/** Answers the app's last runtime permission request as the user would, through Android's result path. */
fun MainActivity.answerPermissions(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    val names = request.requestedPermissions
    if (granted) shadowOf(application).grantPermissions(*names)
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (granted) 0 else -1 })
    shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    idle()
}

fun allViews(root: View): List<View> = listOf(root) +
    ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

inline fun <reified T : View> views(root: View) = allViews(root).filterIsInstance<T>()

/** The text of the snackbar on screen, once an earlier one has made way for it. */
fun MainActivity.snackbarText(): String? = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800)).let { views<TextView>(window.decorView) }
    .lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()

/**
 * Lets the snackbar on screen time out, so that the next one shows at once: Material holds a
 * snackbar queued behind another only weakly, and a garbage collection can drop it.
 */
fun snackbarGone() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))

fun MainActivity.openSettingsScreen(): FragmentSettingsBinding {
    binding.errorSettingsButton.performClick()
    idle()
    return settings()!!
}

fun MainActivity.settings() = (supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) as SettingsFragment?)
    ?.view?.let(FragmentSettingsBinding::bind)
