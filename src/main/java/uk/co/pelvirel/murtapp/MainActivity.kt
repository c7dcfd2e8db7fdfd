/*
 * Hosts one full-screen WebView and links the loaded page to native Android features through a
 * JavaScript bridge. At creation the activity reads a bridge script from assets and stamps it with
 * a per-launch interface name and token. It registers NativeBridge under that name and injects the
 * script each time a page finishes loading. Messages the page posts are moved to the main thread
 * and checked against the token. Each command is then gated per origin by stored or session grants
 * and by runtime permissions, and answered by calling a receive function inside the page. The
 * activity also serves as the settings screen's host and shares fields such as currentUrl,
 * keepAwakeEnabled and originGrants with it, refreshing that screen after most state changes.
 */
package uk.co.pelvirel.murtapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import uk.co.pelvirel.murtapp.data.AppPreferencesRepository
import uk.co.pelvirel.murtapp.databinding.ActivityMainBinding
import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision
import uk.co.pelvirel.murtapp.model.OriginGrantEntry
import uk.co.pelvirel.murtapp.model.SettingsSnapshot
import uk.co.pelvirel.murtapp.notifications.NotificationHelper
import uk.co.pelvirel.murtapp.ui.SettingsFragment
import uk.co.pelvirel.murtapp.util.UrlUtils
import java.util.Locale
import java.util.UUID

/**
 * Acts as SettingsFragment.Host, so the settings screen can read a snapshot of this activity's
 * state and trigger actions. Each action reports back through a callback that receives a
 * human-readable message.
 */
class MainActivity : AppCompatActivity(), SettingsFragment.Host {
    /**
     * Assigned first thing in onCreate; touching it before then throws, because it is lateinit.
     */
    internal lateinit var binding: ActivityMainBinding
    /**
     * Created in onCreate and used from coroutines for origin decisions, the start URL and the
     * last bridge error.
     */
    internal lateinit var preferencesRepository: AppPreferencesRepository
    private lateinit var notificationHelper: NotificationHelper
    /**
     * Lazy, so the fused location client is built on the first call to fetchCurrentLocation rather
     * than when the activity is constructed.
     */
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val mainHandler = Handler(Looper.getMainLooper())
    // Randomised per launch so pages cannot rely on a fixed interface name.
    private val bridgeInterfaceName = "__MurtBridge_" + UUID.randomUUID().toString().replace("-", "")
    // Every frame gets the interface, but only the main frame's injected script knows this token.
    private val bridgeToken = UUID.randomUUID().toString()
    /**
     * Holds the asset script with both placeholders replaced; filled once in onCreate and
     * evaluated again after every finished page load.
     */
    private lateinit var bridgeBootstrapScript: String

    /**
     * Each pending field is the continuation of a request in flight. The matching launcher result
     * handler invokes it and then sets it back to null, so null means nothing is waiting.
     */
    private var pendingNotificationPermissionResult: ((Boolean) -> Unit)? = null
    private var pendingLocationPermissionResult: ((Boolean) -> Unit)? = null
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Non-null while a full-screen view supplied by the page is shown. Both onBackPressed and
     * showCustomView check it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var keepAwakeEnabled = false
    /**
     * False from onPageStarted until injectBridge runs in onPageFinished. While it is false,
     * pingJavascriptBridge refuses to run and the settings snapshot reports the bridge as waiting.
     */
    private var bridgeAvailable = false
    internal var firstRunCompleted = false
    internal var savedStartUrl: String = ""
    /**
     * Set by loadUrl before navigation and by onPageFinished afterwards. Bridge requests take
     * their origin from this value, not from the message.
     */
    internal var currentUrl: String = ""
    /**
     * Time of the last back press that only showed the exit hint; a second press within 1800 ms of
     * it exits.
     */
    private var lastBackPressAt = 0L
    /**
     * Counter and window start for the top-edge tap shortcut in setupUi.
     */
    private var topEdgeTapCount = 0
    private var topEdgeTapWindowStart = 0L
    internal var lastBridgeError: String = ""
    internal var originGrants: List<OriginGrantEntry> = emptyList()
    /**
     * Features allowed for the current session only, keyed by origin. The map lives in memory, so
     * it is gone once the activity is destroyed; revokeOrigin removes one origin's entry.
     */
    private val sessionGrants = mutableMapOf<String, MutableSet<BridgeFeature>>()
    /**
     * For each origin, the timestamps of notifications accepted within the current rate window.
     */
    private val notificationRateLog = mutableMapOf<String, MutableList<Long>>()
    /**
     * Becomes true after the first page finishes. From then on, loadUrl stops showing the full
     * loading overlay and only the progress bar appears.
     */
    private var initialPageLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        preferencesRepository = AppPreferencesRepository(this)
        notificationHelper = NotificationHelper(this)
        // Channels are created before anything can post a notification.
        notificationHelper.ensureChannels()
        // The script must be ready before the first onPageFinished. That cannot happen until
        // loadInitialUrl starts a load further down.
        bridgeBootstrapScript = assets.open("murtapp-native-bridge.js")
            .bufferedReader()
            .use { it.readText() }
            .replace("__NATIVE_BRIDGE_NAME__", bridgeInterfaceName)
            .replace("__NATIVE_BRIDGE_TOKEN__", bridgeToken)

        // Content is drawn behind the system bars; setupInsets pads the overlays to make up for
        // this.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setupInsets()
        setupUi()
        setupWebView()
        observePreferences()

        // The URL is loaded only after the repository write and the suspend read in
        // loadInitialUrl, so savedStartUrl is known first.
        lifecycleScope.launch {
            preferencesRepository.setFirstRunCompleted()
            loadInitialUrl(intent)
        }
    }

    /**
     * setIntent makes later intent reads see this newest intent. Only a valid http(s) notification
     * URL leads to a load, and then without the full loader.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)?.let { notificationUrl ->
            loadUrl(notificationUrl, showLoader = false)
        }
    }

    /**
     * Leaving the foreground clears both the screen-on flag and keepAwakeEnabled. A page has to
     * ask again after the user returns.
     */
    override fun onStop() {
        super.onStop()
        if (keepAwakeEnabled) {
            applyKeepAwake(false)
        }
    }

    /**
     * The order of checks is: settings, then full-screen view, then WebView history, then
     * double-press to exit. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms
     * and 2000 ms only show the hint again and re-arm the timer.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.settingsContainer.isVisible) {
            closeSettings()
            return
        }
        if (customView != null) {
            hideCustomView()
            return
        }
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return
        }

        val now = System.currentTimeMillis()
        if (now - lastBackPressAt < 1800L) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        } else {
            lastBackPressAt = now
            Snackbar.make(binding.root, "Press back again to exit.", Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun closeSettingsScreen() = closeSettings()

    /**
     * Blank fields are turned into readable placeholders such as "None" or "Not loaded yet" so the
     * settings screen always has text to show.
     */
    override fun snapshot(): SettingsSnapshot {
        return SettingsSnapshot(
            defaultStartUrl = getString(R.string.default_start_url),
            savedStartUrl = savedStartUrl.ifBlank { getString(R.string.default_start_url) },
            currentUrl = currentUrl.ifBlank { "Not loaded yet" },
            webViewVersion = WebView.getCurrentWebViewPackage()?.versionName ?: "Unavailable",
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "",
            lastBridgeError = lastBridgeError.ifBlank { "None" },
            notificationsStatus = if (notificationHelper.canPostNotifications()) "Ready" else "Not granted",
            locationStatus = if (hasLocationPermission()) "Ready" else "Not granted",
            vibrationStatus = if (deviceHasVibrator()) "Supported" else "Unavailable",
            keepAwakeStatus = if (keepAwakeEnabled) "Active" else "Inactive",
            bridgeStatus = if (bridgeAvailable) "Injected and ready" else "Waiting for page load",
            grants = originGrants,
            firstRunCompleted = firstRunCompleted,
        )
    }

    /**
     * A null result from UrlUtils.normaliseUserUrl is reported as invalid and nothing is stored. A
     * valid URL is saved but not loaded now.
     */
    override fun saveStartUrl(rawUrl: String, callback: (Boolean, String) -> Unit) {
        val defaultUrl = getString(R.string.default_start_url)
        val cleaned = UrlUtils.normaliseUserUrl(rawUrl, defaultUrl)
        if (cleaned == null) {
            callback(false, "Please enter a valid http(s) URL.")
            return
        }
        lifecycleScope.launch {
            preferencesRepository.setSavedStartUrl(cleaned)
            callback(true, "Saved. The next cold launch will use $cleaned.")
        }
    }

    /**
     * The callback receives the default URL only after the repository write has finished.
     */
    override fun resetStartUrl(callback: (String) -> Unit) {
        val defaultUrl = getString(R.string.default_start_url)
        lifecycleScope.launch {
            preferencesRepository.resetStartUrl(defaultUrl)
            callback(defaultUrl)
        }
    }

    /**
     * Falls back to the default start URL while nothing has been saved.
     */
    override fun reloadSavedUrl() {
        val targetUrl = savedStartUrl.ifBlank { getString(R.string.default_start_url) }
        loadUrl(targetUrl, showLoader = true)
    }

    override fun requestNotificationPermissionFromSettings(callback: (String) -> Unit) {
        ensureNotificationPermission("MurtApp needs notification permission to deliver native alerts.") { granted ->
            callback(if (granted) "Notification permission granted." else "Notification permission was not granted.")
        }
    }

    override fun requestLocationPermissionFromSettings(callback: (String) -> Unit) {
        ensureLocationPermission("MurtApp needs location access for WebView geolocation and native location requests.") { granted ->
            callback(if (granted) "Location permission granted." else "Location permission was not granted.")
        }
    }

    /**
     * Opens the system details page for this app, where the user can change permissions the app
     * can no longer ask for.
     */
    override fun openAndroidAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    /**
     * Both the stored decisions and the session grants must be cleared, because
     * requestOriginAccess checks both.
     */
    override fun revokeOrigin(origin: String) {
        lifecycleScope.launch {
            preferencesRepository.clearOriginDecisions(origin)
            sessionGrants.remove(origin)
        }
    }

    /**
     * The sample uses the origin of the current page and the "general" channel key, so it follows
     * the same path as a bridge notification.
     */
    override fun sendSampleNotification(callback: (String) -> Unit) {
        ensureNotificationPermission("Notification permission is required to test native alerts.") { granted ->
            if (!granted) {
                callback("Notification permission is still missing.")
                return@ensureNotificationPermission
            }
            val origin = UrlUtils.originOf(currentUrl)
            notificationHelper.post(
                origin = origin,
                title = getString(R.string.sample_notification_title),
                body = getString(R.string.sample_notification_body),
                options = JSONObject().put("channelKey", "general"),
                currentUrl = currentUrl,
            )
            callback("Sample native notification sent.")
        }
    }

    override fun vibrateFromSettings(callback: (String) -> Unit) {
        // A waveform that starts at once, vibrates 160 ms, pauses 40 ms, then vibrates 160 ms
        // again.
        val result = executeVibration(JSONArray("[0,160,40,160]"))
        callback(if (result) "Vibration test sent." else "This device does not expose vibration.")
    }

    override fun toggleKeepAwake(callback: (String) -> Unit) {
        applyKeepAwake(!keepAwakeEnabled)
        callback(if (keepAwakeEnabled) "Keep-awake is active." else "Keep-awake was released.")
    }

    /**
     * The location is formatted to five decimals with accuracy in whole metres, for example
     * "Location: 12.34567, 8.90123 (±15m)".
     */
    override fun requestLocationForSettings(callback: (String) -> Unit) {
        ensureLocationPermission("Location permission is required to fetch a current location sample.") { granted ->
            if (!granted) {
                callback("Location permission is still missing.")
                return@ensureLocationPermission
            }
            fetchCurrentLocation(
                onSuccess = { location ->
                    callback(
                        "Location: %.5f, %.5f (±%.0fm)".format(
                            location.getDouble("latitude"),
                            location.getDouble("longitude"),
                            location.getDouble("accuracy"),
                        )
                    )
                },
                onFailure = { message -> callback(message) },
            )
        }
    }

    /**
     * evaluateJavascript hands back its result JSON-encoded, so the surrounding quotes are
     * stripped and escaped quotes restored before the text is shown.
     */
    override fun pingJavascriptBridge(callback: (String) -> Unit) {
        if (!bridgeAvailable) {
            callback("The bridge is not available yet. Load a page first.")
            return
        }
        binding.webView.evaluateJavascript(
            "window.MurtApp && window.MurtApp.getAppInfo().then((info) => JSON.stringify(info)).catch((error) => 'ERROR:' + error.message)"
        ) { result ->
            callback(result.removeSurrounding("\"").replace("\\\"", "\""))
        }
    }

    /**
     * With a 63 px status bar at density 2.75, the gesture zone is 63 + 33 = 96 px tall. The
     * insets are returned unconsumed so child views still receive them.
     */
    private fun setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.pageProgress.updatePadding(top = sysBars.top)
            binding.settingsGestureZone.updateLayoutParams {
                height = sysBars.top + dp(12)
            }
            binding.errorOverlay.updatePadding(top = sysBars.top, bottom = sysBars.bottom)
            binding.loadingOverlay.updatePadding(top = sysBars.top, bottom = sysBars.bottom)
            binding.settingsContainer.updatePadding(top = sysBars.top, bottom = sysBars.bottom)
            insets
        }
    }

    private fun setupUi() {
        binding.retryButton.setOnClickListener {
            // Retry goes to the first non-blank value among the current URL, the saved start URL
            // and the default start URL.
            loadUrl(currentUrl.ifBlank { savedStartUrl.ifBlank { getString(R.string.default_start_url) } }, showLoader = true)
        }
        binding.errorSettingsButton.setOnClickListener { openSettings() }
        // Five taps on the top edge within 2.5 seconds open the settings screen.
        binding.settingsGestureZone.setOnClickListener {
            val now = System.currentTimeMillis()
            // A new window starts when more than 2500 ms have passed since its first tap. Taps at
            // 0, 500, 1000, 1500 and 2000 ms open settings, while a tap at 2600 ms restarts the
            // count at one.
            if (now - topEdgeTapWindowStart > 2500L) {
                topEdgeTapWindowStart = now
                topEdgeTapCount = 0
            }
            topEdgeTapCount += 1
            if (topEdgeTapCount >= 5) {
                // Resetting the count means five new taps are needed to open settings again.
                topEdgeTapCount = 0
                openSettings()
                Snackbar.make(binding.root, "Settings shortcut opened.", Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupWebView() {
        binding.webView.settings.apply {
            // File URL access is turned off and mixed content is never allowed, while JavaScript,
            // DOM storage and autoplay are enabled for the page.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowContentAccess = true
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            // Turning on multiple windows is what makes the WebView call onCreateWindow for
            // window.open and target="_blank" links.
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            setGeolocationEnabled(true)
            setLoadsImagesAutomatically(true)
            safeBrowsingEnabled = true
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted for this one WebView only.
            setAcceptThirdPartyCookies(binding.webView, true)
        }
        // The interface is registered before any load, so every page sees the object under the
        // per-launch name.
        binding.webView.addJavascriptInterface(NativeBridge(), bridgeInterfaceName)
        binding.webView.webViewClient = AppWebViewClient()
        binding.webView.webChromeClient = AppWebChromeClient()
    }

    private fun observePreferences() {
        lifecycleScope.launch {
            // collectLatest cancels an unfinished applySettingsState call whenever a newer state
            // arrives.
            preferencesRepository.settingsFlow.collectLatest { state -> applySettingsState(state) }
        }
    }

    private suspend fun loadInitialUrl(intent: Intent) {
        val state = preferencesRepository.currentState()
        // savedStartUrl is set even when a notification URL wins, so retry and reload still have a
        // target.
        savedStartUrl = state.savedStartUrl.ifBlank { getString(R.string.default_start_url) }
        // A valid notification URL takes priority over the saved start URL.
        handleNotificationIntent(intent)?.let {
            loadUrl(it, showLoader = true)
            return
        }
        loadUrl(savedStartUrl, showLoader = true)
    }

    private fun handleNotificationIntent(intent: Intent): String? {
        val url = intent.getStringExtra(EXTRA_NOTIFICATION_URL).orEmpty().trim()
        if (url.isBlank()) return null
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
        return url.takeIf { scheme == "http" || scheme == "https" }
    }

    private fun loadUrl(url: String, showLoader: Boolean) {
        // currentUrl is set before the page loads, so origin checks and retry already use the
        // target while it is still loading.
        currentUrl = url
        if (showLoader && !initialPageLoaded) {
            binding.loadingOverlay.visibility = View.VISIBLE
        }
        binding.errorOverlay.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.loadUrl(url)
        // The snapshot is refreshed so an open settings screen shows the new current URL at once.
        refreshSettingsIfVisible()
    }

    private fun openSettings() {
        // The container is shown first. The fragment is added only when its tag is not found, so
        // repeated calls never stack copies and just refresh the existing one.
        binding.settingsContainer.visibility = View.VISIBLE
        if (supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) == null) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(binding.settingsContainer.id, SettingsFragment(), SettingsFragment.TAG)
                .commit()
        } else {
            refreshSettingsIfVisible()
        }
    }

    /**
     * Removing the fragment, not just hiding the container, means the next openSettings builds a
     * fresh fragment.
     */
    private fun closeSettings() {
        supportFragmentManager.findFragmentByTag(SettingsFragment.TAG)?.let { fragment ->
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        binding.settingsContainer.visibility = View.GONE
    }

    internal fun refreshSettingsIfVisible() {
        // Does nothing when the settings fragment is not attached, so callers can use it after any
        // state change.
        val fragment = supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) as? SettingsFragment
        fragment?.refreshSnapshot()
    }

    /**
     * Hides both loading indicators so the error overlay is the only visible state.
     */
    private fun showLoadError(message: String) {
        binding.loadingOverlay.visibility = View.GONE
        binding.pageProgress.visibility = View.GONE
        binding.errorOverlay.visibility = View.VISIBLE
        binding.errorSubtitle.text = message
    }

    private fun hideLoadOverlays() {
        binding.loadingOverlay.visibility = View.GONE
        binding.errorOverlay.visibility = View.GONE
    }

    /**
     * FLAG_KEEP_SCREEN_ON applies only while this window is visible. Changing it here also updates
     * the status the settings screen reports.
     */
    private fun applyKeepAwake(enabled: Boolean) {
        keepAwakeEnabled = enabled
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        refreshSettingsIfVisible()
    }

    /**
     * Below API 33 notifications need no runtime permission, so the result is true at once.
     * Choosing Deny in the rationale dialog reports false without asking the system.
     */
    private fun ensureNotificationPermission(reason: String, onResult: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onResult(true)
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
            return
        }

        val requestPermission = {
            // A request made while one is pending waits for the same answer.
            val earlier = pendingNotificationPermissionResult
            pendingNotificationPermissionResult = { granted -> earlier?.invoke(granted); onResult(granted) }
            if (earlier == null) notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // The rationale dialog comes first only when the system says an explanation is due;
        // otherwise the system prompt is launched directly.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Allow native notifications?")
                .setMessage(reason)
                .setPositiveButton(R.string.allow) { _, _ -> requestPermission() }
                .setNegativeButton(R.string.deny) { _, _ -> onResult(false) }
                .show()
        } else {
            requestPermission()
        }
    }

    /**
     * Asks for fine and coarse location together; the launcher treats either one as granted.
     */
    private fun ensureLocationPermission(reason: String, onResult: (Boolean) -> Unit) {
        if (hasLocationPermission()) {
            onResult(true)
            return
        }

        val requestPermission = {
            // A request made while one is pending waits for the same answer.
            val earlier = pendingLocationPermissionResult
            pendingLocationPermissionResult = { granted -> earlier?.invoke(granted); onResult(granted) }
            if (earlier == null) locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Allow location access?")
                .setMessage(reason)
                .setPositiveButton(R.string.allow) { _, _ -> requestPermission() }
                .setNegativeButton(R.string.deny) { _, _ -> onResult(false) }
                .show()
        } else {
            requestPermission()
        }
    }

    /**
     * Coarse location alone counts as permission, so a caller may receive only approximate fixes.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun deviceHasVibrator(): Boolean = defaultVibrator().hasVibrator()

    /**
     * From API 31 the default vibrator comes from VibratorManager; older versions use the
     * deprecated vibrator service.
     */
    private fun defaultVibrator(): Vibrator {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * A number gives a one-shot clamped to 40..2000 ms, so 5000 becomes 2000 and 10 becomes 40. An
     * array gives a waveform with each entry clamped to 0..2000, and non-numeric entries read as
     * 0. Any other value gives a 140 ms pulse.
     */
    private fun executeVibration(value: Any?): Boolean {
        val vibrator = defaultVibrator()
        if (!vibrator.hasVibrator()) return false

        val effect = when (value) {
            is Number -> {
                val duration = value.toLong().coerceIn(40L, 2000L)
                VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
            }
            is JSONArray -> {
                // An empty array is rejected here. The return value is false, which callers report
                // as unsupported.
                if (value.length() == 0) return false
                val pattern = LongArray(value.length()) { index -> value.optLong(index).coerceIn(0L, 2000L) }
                // The limit is checked after clamping. For example, [2000, 2000, 2000, 2000, 2000]
                // sums to 10000 ms and is rejected, while [3000, 500] becomes [2000, 500] and
                // plays.
                if (pattern.sum() > 8000L) return false
                // A repeat index of -1 plays the pattern once.
                VibrationEffect.createWaveform(pattern, -1)
            }
            else -> VibrationEffect.createOneShot(140L, VibrationEffect.DEFAULT_AMPLITUDE)
        }

        vibrator.vibrate(effect)
        return true
    }

    /**
     * Asks for a fresh fix at balanced power; when that yields null, falls back to the last known
     * fix. The "source" field tells the two apart. Both onSuccess paths build the same keys, which
     * the settings formatter and the bridge response read.
     */
    private fun fetchCurrentLocation(
        onSuccess: (JSONObject) -> Unit,
        onFailure: (String) -> Unit,
    ) {
        val cancellationSource = CancellationTokenSource()
        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            cancellationSource.token,
        ).addOnSuccessListener { location ->
            if (location != null) {
                onSuccess(
                    JSONObject()
                        .put("ok", true)
                        .put("latitude", location.latitude)
                        .put("longitude", location.longitude)
                        .put("accuracy", location.accuracy)
                        .put("timestamp", location.time)
                        .put("source", "native")
                )
                return@addOnSuccessListener
            }

            // Fall back to the last known fix when no current one is available.
            fusedLocationClient.lastLocation.addOnSuccessListener { lastLocation ->
                if (lastLocation != null) {
                    onSuccess(
                        JSONObject()
                            .put("ok", true)
                            .put("latitude", lastLocation.latitude)
                            .put("longitude", lastLocation.longitude)
                            .put("accuracy", lastLocation.accuracy)
                            .put("timestamp", lastLocation.time)
                            .put("source", "native-last-known")
                    )
                } else {
                    onFailure("Location is unavailable. Check device services and try again.")
                }
            }.addOnFailureListener { error ->
                onFailure("Location services failed: ${error.localizedMessage ?: "unknown error"}")
            }
        }.addOnFailureListener { error ->
            onFailure("Location services failed: ${error.localizedMessage ?: "unknown error"}")
        }
    }

    /**
     * Decision order: a stored AllowAlways or DenyAlways settles it, then a session grant allows,
     * and any other decision opens the dialog. Because this runs in lifecycleScope, onResult is
     * called on the main thread after the repository read.
     */
    private fun requestOriginAccess(origin: String, feature: BridgeFeature, onResult: (Boolean) -> Unit) {
        lifecycleScope.launch {
            when (preferencesRepository.getDecision(origin, feature)) {
                GrantDecision.AllowAlways -> onResult(true)
                GrantDecision.DenyAlways -> onResult(false)
                else -> {
                    if (sessionGrants[origin]?.contains(feature) == true) {
                        onResult(true)
                    } else {
                        showGrantDialog(origin, feature, onResult)
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons always calls onResult. With
     * "remember" checked, the choice is stored; an unremembered Allow lasts the session, and an
     * unremembered Deny stores nothing, so the page is asked again next time.
     */
    private fun showGrantDialog(origin: String, feature: BridgeFeature, onResult: (Boolean) -> Unit) {
        val rememberCheckBox = MaterialCheckBox(this).apply {
            text = getString(R.string.remember_choice)
            setTextColor(ContextCompat.getColor(context, R.color.murt_cream))
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.grant_dialog_title))
            .setMessage("$origin wants to use ${feature.label.lowercase()}.")
            .setView(rememberCheckBox)
            .setPositiveButton(R.string.allow) { _, _ ->
                if (rememberCheckBox.isChecked) {
                    lifecycleScope.launch {
                        grantOriginAlways(origin, feature)
                    }
                } else {
                    // linkedSetOf keeps the features in the order they were granted for this
                    // origin.
                    sessionGrants.getOrPut(origin) { linkedSetOf() }.add(feature)
                }
                onResult(true)
                refreshSettingsIfVisible()
            }
            .setNegativeButton(R.string.deny) { _, _ ->
                if (rememberCheckBox.isChecked) {
                    lifecycleScope.launch {
                        denyOriginAlways(origin, feature)
                    }
                }
                onResult(false)
                refreshSettingsIfVisible()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Parses the message, drops it unless the token matches, then dispatches on "command". The
     * answer goes back through respondSuccess or respondFailure carrying the same id.
     */
    private fun handleBridgeMessage(rawMessage: String) {
        val request = runCatching { JSONObject(rawMessage) }.getOrElse {
            storeBridgeError("Malformed bridge payload.")
            return
        }
        // A message with the wrong token gets no response and leaves no stored error.
        if (request.optString("token") != bridgeToken) return

        // A missing id or command reads as an empty string; an unknown command falls through to
        // unsupported_command.
        val requestId = request.optString("id")
        val command = request.optString("command")
        val payload = request.optJSONObject("payload") ?: JSONObject()
        // The origin comes from the main frame's current URL, so every frame on the page is judged
        // as that origin.
        val origin = UrlUtils.originOf(currentUrl)

        when (command) {
            "showNotification" -> {
                requestOriginAccess(origin, BridgeFeature.Notifications) { allowed ->
                    if (!allowed) {
                        respondFailure(requestId, "origin_denied", "This origin is not allowed to trigger notifications.")
                        return@requestOriginAccess
                    }
                    // A slot is recorded at this point, before the title and body are checked, so
                    // a rejected payload still counts toward the limit.
                    if (isNotificationRateLimited(origin)) {
                        respondFailure(requestId, "rate_limited", "Too many notifications were requested in a short time.")
                        return@requestOriginAccess
                    }

                    // Text is trimmed and then cut, so a 100-character title keeps its first 72
                    // characters and a 300-character body keeps 240.
                    val title = payload.optString("title").trim().take(72)
                    val body = payload.optString("body").trim().take(240)
                    if (title.isBlank() || body.isBlank()) {
                        respondFailure(requestId, "invalid_payload", "Notifications require both a title and a body.")
                        return@requestOriginAccess
                    }

                    ensureNotificationPermission("Allow $origin to deliver a native notification?") { granted ->
                        if (!granted) {
                            respondFailure(requestId, "permission_denied", "Notification permission was denied.")
                            return@ensureNotificationPermission
                        }
                        // "options" is null when the payload has no such object.
                        notificationHelper.post(origin, title, body, payload.optJSONObject("options"), currentUrl)
                        respondSuccess(requestId, JSONObject().put("sent", true))
                    }
                }
            }
            "requestNotificationPermission" -> {
                requestOriginAccess(origin, BridgeFeature.Notifications) { allowed ->
                    if (!allowed) {
                        respondFailure(requestId, "origin_denied", "This origin is not allowed to trigger notifications.")
                        return@requestOriginAccess
                    }
                    ensureNotificationPermission("Allow $origin to deliver native Android notifications?") { granted ->
                        if (granted) {
                            respondSuccess(requestId, JSONObject().put("granted", true))
                        } else {
                            respondFailure(requestId, "permission_denied", "Notification permission was denied.")
                        }
                    }
                }
            }
            "vibrate" -> {
                requestOriginAccess(origin, BridgeFeature.Vibration) { allowed ->
                    if (!allowed) {
                        respondFailure(requestId, "origin_denied", "This origin is not allowed to vibrate the device.")
                        return@requestOriginAccess
                    }
                    // "value" may be a number, an array or absent, and executeVibration handles
                    // each case.
                    val result = executeVibration(payload.opt("value"))
                    if (result) {
                        respondSuccess(requestId, JSONObject().put("vibrated", true))
                    } else {
                        respondFailure(requestId, "unsupported", "This device does not expose vibration.")
                    }
                }
            }
            "keepAwake" -> {
                requestOriginAccess(origin, BridgeFeature.KeepAwake) { allowed ->
                    if (!allowed) {
                        respondFailure(requestId, "origin_denied", "This origin is not allowed to control keep-awake.")
                        return@requestOriginAccess
                    }
                    // A missing "enabled" reads as false, so an empty payload releases keep-awake.
                    applyKeepAwake(payload.optBoolean("enabled", false))
                    respondSuccess(requestId, JSONObject().put("enabled", keepAwakeEnabled))
                }
            }
            "getAppInfo" -> {
                // getAppInfo and getPermissionStatus answer without any origin grant check.
                respondSuccess(
                    requestId,
                    JSONObject()
                        .put("appName", getString(R.string.app_name))
                        .put("platform", "android")
                        .put("version", packageManager.getPackageInfo(packageName, 0).versionName)
                        .put("currentUrl", currentUrl)
                        .put("origin", origin)
                        .put("bridgeVersion", "1.0.0"),
                )
            }
            "getPermissionStatus" -> {
                respondSuccess(
                    requestId,
                    JSONObject()
                        .put("notifications", notificationHelper.canPostNotifications())
                        .put("location", hasLocationPermission())
                        .put("vibration", deviceHasVibrator())
                        .put("keepAwake", keepAwakeEnabled)
                        .put("origin", origin)
                        .put("bridgeReady", bridgeAvailable),
                )
            }
            "requestLocation" -> {
                requestOriginAccess(origin, BridgeFeature.Location) { allowed ->
                    if (!allowed) {
                        respondFailure(requestId, "origin_denied", "This origin is not allowed to request native location.")
                        return@requestOriginAccess
                    }
                    ensureLocationPermission("Allow $origin to read the device location?") { granted ->
                        if (!granted) {
                            respondFailure(requestId, "permission_denied", "Location permission was denied.")
                            return@ensureLocationPermission
                        }
                        fetchCurrentLocation(
                            onSuccess = { location -> respondSuccess(requestId, location) },
                            onFailure = { message -> respondFailure(requestId, "location_failed", message) },
                        )
                    }
                }
            }
            "openSettings" -> {
                // Opening settings from the page needs no grant either.
                openSettings()
                respondSuccess(requestId, JSONObject().put("opened", true))
            }
            else -> respondFailure(requestId, "unsupported_command", "Unsupported bridge command: $command")
        }
    }

    // Allows at most five notifications per origin within a 30 second window.
    private fun isNotificationRateLimited(origin: String): Boolean {
        val now = System.currentTimeMillis()
        val window = notificationRateLog.getOrPut(origin) { mutableListOf() }
        // Entries older than 30000 ms are dropped first. If notifications were accepted at 0, 1,
        // 2, 3 and 4 s, a request at 10 s is limited; at 30.5 s the entry from 0 s is gone and the
        // request passes.
        window.removeAll { now - it > 30_000L }
        val limited = window.size >= 5
        // Refused requests are not recorded, so they do not push back the moment the window frees
        // up.
        if (!limited) {
            window += now
        }
        return limited
    }

    /**
     * The page receives {id, ok: true, data}.
     */
    private fun respondSuccess(id: String, data: JSONObject) {
        val response = JSONObject()
            .put("id", id)
            .put("ok", true)
            .put("data", data)
        sendBridgeResponse(response)
    }

    /**
     * Every failure message is also saved as the last bridge error shown in settings, and the page
     * receives {id, ok: false, code, message}.
     */
    private fun respondFailure(id: String, code: String, message: String) {
        storeBridgeError(message)
        val response = JSONObject()
            .put("id", id)
            .put("ok", false)
            .put("code", code)
            .put("message", message)
        sendBridgeResponse(response)
    }

    private fun storeBridgeError(message: String) {
        lifecycleScope.launch {
            preferencesRepository.setLastBridgeError(message)
        }
    }

    private fun sendBridgeResponse(response: JSONObject) {
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // receives a string that it must parse itself.
        val payload = JSONObject.quote(response.toString())
        // The guard makes the call do nothing when the page has not defined the receive function.
        binding.webView.evaluateJavascript(
            "window.__MurtAppNativeReceive && window.__MurtAppNativeReceive($payload);",
            null,
        )
        refreshSettingsIfVisible()
    }

    /**
     * Runs after every finished load. bridgeAvailable is set at once, without waiting for the
     * script's result.
     */
    private fun injectBridge() {
        binding.webView.evaluateJavascript(bridgeBootstrapScript, null)
        bridgeAvailable = true
        refreshSettingsIfVisible()
    }

    /**
     * A second request while a view is already shown is refused by calling its hidden callback
     * straight away. An accepted view covers the content and hides the system bars.
     */
    private fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        binding.customViewContainer.visibility = View.VISIBLE
        binding.customViewContainer.addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        binding.contentContainer.visibility = View.GONE

        WindowCompat.getInsetsController(window, binding.root)?.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Does nothing when no view is shown. Otherwise it removes the view, restores the content,
     * tells the WebView, clears both fields and shows the system bars again.
     */
    private fun hideCustomView() {
        val view = customView ?: return
        binding.customViewContainer.removeView(view)
        binding.customViewContainer.visibility = View.GONE
        binding.contentContainer.visibility = View.VISIBLE
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
        WindowCompat.getInsetsController(window, binding.root)?.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * The result is truncated, so 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * postMessage is the only method exposed to the page. Each message is handed to the main
     * thread and handled there.
     */
    private inner class NativeBridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            mainHandler.post {
                handleBridgeMessage(message)
            }
        }
    }

    private inner class AppWebViewClient : WebViewClient() {
        /**
         * Returning true stops the WebView from navigating. Only http and https stay inside; the
         * custom scheme is handled here and every other scheme goes to other apps.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
            return when {
                scheme == "murtapp" -> {
                    // Recognises the hosts settings, home and reload; any other host is ignored
                    // but still blocked.
                    when (uri.host?.lowercase(Locale.ROOT)) {
                        "settings" -> openSettings()
                        "home" -> loadUrl(getString(R.string.default_start_url), showLoader = false)
                        "reload" -> loadUrl(savedStartUrl.ifBlank { getString(R.string.default_start_url) }, showLoader = false)
                    }
                    true
                }
                scheme in setOf("tel", "mailto", "sms", "smsto", "geo", "market", "intent") -> {
                    val intent = if (scheme == "intent") {
                        // getOrElse is inline, so the "return true" inside it leaves
                        // shouldOverrideUrlLoading and blocks an intent URI that cannot be parsed.
                        runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }.getOrElse { return true }.apply {
                            // Web content must not target explicit components.
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                    } else {
                        Intent(Intent.ACTION_VIEW, uri)
                    }
                    // startActivity failures, such as no app able to handle the link, are
                    // swallowed.
                    runCatching { startActivity(intent) }
                    true
                }
                // Any remaining non-web scheme is also offered to other apps as ACTION_VIEW.
                scheme !in setOf("http", "https") -> {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    runCatching { startActivity(intent) }
                    true
                }
                else -> false
            }
        }

        /**
         * A new document has no injected script yet, so the bridge counts as unavailable until
         * onPageFinished.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            bridgeAvailable = false
            binding.pageProgress.visibility = View.VISIBLE
            binding.errorOverlay.visibility = View.GONE
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Takes the final URL after any redirects, and the rest of this method uses it as
            // well.
            currentUrl = url
            initialPageLoaded = true
            // An error shown since this load started stays; showLoadError already hid the loader.
            if (!binding.errorOverlay.isVisible) hideLoadOverlays()
            binding.pageProgress.visibility = View.GONE
            injectBridge()
            lifecycleScope.launch {
                saveLastLoadedUrl(url)
                // Saves the last loaded URL and records the page origin.
                preferencesRepository.upsertOrigin(UrlUtils.originOf(url))
            }
            refreshSettingsIfVisible()
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors from subresources are ignored; only the main frame shows the error overlay.
            if (request.isForMainFrame) {
                showLoadError(error.description?.toString() ?: getString(R.string.error_loading_subtitle))
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Only main-frame responses with status 400 or higher count, so a 404 page is replaced
            // by the error overlay.
            if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                showLoadError("The server returned HTTP ${errorResponse.statusCode}.")
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every SSL error cancels the load; there is no path to proceed anyway.
            handler.cancel()
            showLoadError("SSL validation failed. The page was blocked for your safety.")
        }
    }

    private inner class AppWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Values 1..15 show an indeterminate bar. For example, 10 is indeterminate, 40 is
            // determinate, and 100 hides the bar.
            binding.pageProgress.isIndeterminate = newProgress in 1..15
            binding.pageProgress.progress = newProgress
            binding.pageProgress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            showCustomView(view, callback)
        }

        override fun onHideCustomView() {
            hideCustomView()
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Any earlier pending chooser is answered with an empty array before being replaced,
            // so no callback is left unanswered.
            pendingFileChooserCallback?.onReceiveValue(emptyArray())
            pendingFileChooserCallback = filePathCallback

            // Blank accept types are discarded before the intent is built.
            val mimeTypes = fileChooserParams.acceptTypes
                .filter { it.isNotBlank() }

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
                if (mimeTypes.isNotEmpty()) {
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                }
            }

            fileChooserLauncher.launch(intent)
            // Returning true tells the WebView that fileChooserLauncher will deliver the result
            // through the callback.
            return true
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // A throwaway WebView is handed to the requesting page through the transport message.
            val popupWebView = WebView(this@MainActivity)
            // Pop-up navigations are loaded in the main WebView.
            popupWebView.webViewClient = WindowWebViewClient(this@MainActivity)
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = popupWebView
            // Sending the message completes the handoff so the WebView can start the pop-up's
            // navigation.
            resultMsg.sendToTarget()
            return true
        }

        /**
         * The origin here comes from the WebView itself. Both the origin grant and the runtime
         * permission must pass, and retain is false, so the WebView asks again the next time.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            requestOriginAccess(origin, BridgeFeature.Location) { allowed ->
                if (!allowed) {
                    callback.invoke(origin, false, false)
                    return@requestOriginAccess
                }
                ensureLocationPermission("Allow $origin to use WebView geolocation?") { granted ->
                    callback.invoke(origin, granted, false)
                }
            }
        }
    }

    /**
     * Launchers are registered as property initializers, at construction time, because the
     * Activity Result API requires registration before the activity is started. The result handler
     * calls the chained callbacks and then clears them.
     */
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pendingNotificationPermissionResult?.invoke(granted)
        pendingNotificationPermissionResult = null
        refreshSettingsIfVisible()
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    private val locationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val granted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        pendingLocationPermissionResult?.invoke(granted)
        pendingLocationPermissionResult = null
        refreshSettingsIfVisible()
    }

    /**
     * A cancelled chooser returns null data and gives the callback an empty array. When both the
     * single URI and the clip data name the same file, distinct() keeps only one copy.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = pendingFileChooserCallback ?: return@registerForActivityResult
        pendingFileChooserCallback = null
        val uris = mutableListOf<Uri>()
        result.data?.data?.let(uris::add)
        result.data?.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                uris += clip.getItemAt(index).uri
            }
        }
        callback.onReceiveValue(uris.distinct().toTypedArray())
    }

    companion object {
        /**
         * handleNotificationIntent reads this extra and loads its value only when it is an http(s)
         * URL.
         */
        const val EXTRA_NOTIFICATION_URL = "extra_notification_url"
        const val EXTRA_NOTIFICATION_ORIGIN = "extra_notification_origin"
    }
}
