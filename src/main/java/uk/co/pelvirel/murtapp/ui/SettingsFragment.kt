/*
 * Shows the app's settings screen and sends every user action to the hosting activity through the
 * Host interface. Each render pulls a fresh SettingsSnapshot from the host and rebuilds the status
 * lines, diagnostics text and per-origin grant rows. Actions that answer through a callback show
 * the returned message in a snackbar, and some of them re-render afterwards. The view binding
 * exists only between onCreateView and onDestroyView, so refreshSnapshot and snackbar do nothing
 * when a host reply arrives after the view is gone.
 */
package uk.co.pelvirel.murtapp.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import uk.co.pelvirel.murtapp.databinding.FragmentSettingsBinding
import uk.co.pelvirel.murtapp.databinding.ItemOriginGrantBinding
import uk.co.pelvirel.murtapp.model.SettingsSnapshot

class SettingsFragment : Fragment() {

    /**
     * Contract the attaching activity must fulfil. Callback strings are user-facing messages, and
     * the Boolean in saveStartUrl tells whether the URL was accepted.
     */
    interface Host {
        fun snapshot(): SettingsSnapshot
        fun closeSettingsScreen()
        fun saveStartUrl(rawUrl: String, callback: (Boolean, String) -> Unit)
        fun resetStartUrl(callback: (String) -> Unit)
        fun reloadSavedUrl()
        fun requestNotificationPermissionFromSettings(callback: (String) -> Unit)
        fun requestLocationPermissionFromSettings(callback: (String) -> Unit)
        fun openAndroidAppSettings()
        fun sendSampleNotification(callback: (String) -> Unit)
        fun vibrateFromSettings(callback: (String) -> Unit)
        fun requestLocationForSettings(callback: (String) -> Unit)
        fun toggleKeepAwake(callback: (String) -> Unit)
        fun pingJavascriptBridge(callback: (String) -> Unit)
        fun revokeOrigin(origin: String)
    }

    /**
     * Assigned in onAttach, which runs before onCreateView, so every view callback can rely on it
     * being set.
     */
    private lateinit var host: Host
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read outside the view lifetime, so code that may run late checks the nullable
     * _binding instead.
     */
    private val binding get() = _binding!!

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The attaching context is expected to be the activity itself, and attaching fails at once
        // if it does not implement Host.
        host = context as? Host
            ?: throw IllegalStateException("Host activity must implement SettingsFragment.Host")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener {
            host.closeSettingsScreen()
        }

        binding.saveUrlButton.setOnClickListener {
            host.saveStartUrl(binding.startUrlInput.text?.toString().orEmpty()) { success, message ->
                binding.startUrlLayout.error = if (success) null else message
                snackbar(message)
                if (success) {
                    refreshSnapshot()
                }
            }
        }
        binding.resetUrlButton.setOnClickListener {
            host.resetStartUrl { defaultUrl ->
                binding.startUrlLayout.error = null
                // The re-render that follows sets the input again from the snapshot's saved URL,
                // so that value is what finally shows.
                binding.startUrlInput.setText(defaultUrl)
                snackbar("Start URL reset to default.")
                refreshSnapshot()
            }
        }
        binding.reloadStartUrlButton.setOnClickListener {
            host.reloadSavedUrl()
            // reloadSavedUrl takes no callback, so this message shows as soon as the request is
            // made.
            snackbar("Reloading the saved start URL.")
        }
        binding.requestNotificationButton.setOnClickListener {
            // The method reference hands snackbar to the host as its callback, so the host's reply
            // message appears on this screen.
            host.requestNotificationPermissionFromSettings(::snackbar)
        }
        binding.requestLocationButton.setOnClickListener {
            host.requestLocationPermissionFromSettings(::snackbar)
        }
        binding.openAppSettingsButton.setOnClickListener {
            host.openAndroidAppSettings()
        }
        binding.testNotificationButton.setOnClickListener {
            host.sendSampleNotification(::snackbar)
        }
        binding.testVibrationButton.setOnClickListener {
            host.vibrateFromSettings(::snackbar)
        }
        binding.testLocationButton.setOnClickListener {
            host.requestLocationForSettings(::snackbar)
        }
        binding.testKeepAwakeButton.setOnClickListener {
            host.toggleKeepAwake(::snackbar)
        }
        binding.testJsBridgeButton.setOnClickListener {
            host.pingJavascriptBridge(::snackbar)
        }

        // The first render runs after all listeners are wired, so the controls work as soon as the
        // screen has content.
        refreshSnapshot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the destroyed views be collected while the fragment itself
        // may still be kept.
        _binding = null
    }

    /**
     * Public so the host can push updates. It is a no-op while no view exists.
     */
    fun refreshSnapshot() {
        if (_binding == null) {
            return
        }
        render(host.snapshot())
    }

    private fun render(snapshot: SettingsSnapshot) {
        // Each render overwrites any unsaved text in the URL field.
        binding.startUrlInput.setText(snapshot.savedStartUrl)
        binding.statusNotifications.text = "Notifications: ${snapshot.notificationsStatus}"
        binding.statusLocation.text = "Location: ${snapshot.locationStatus}"
        binding.statusVibration.text = "Vibration: ${snapshot.vibrationStatus}"
        binding.statusKeepAwake.text = "Keep awake: ${snapshot.keepAwakeStatus}"
        binding.statusBridge.text = "Bridge availability: ${snapshot.bridgeStatus}"
        binding.diagnosticsText.text = buildString {
            appendLine("App version: ${snapshot.appVersion}")
            appendLine("WebView version: ${snapshot.webViewVersion}")
            appendLine("Current URL: ${snapshot.currentUrl}")
            appendLine("Default start URL: ${snapshot.defaultStartUrl}")
            appendLine("Saved start URL: ${snapshot.savedStartUrl}")
            appendLine("First-run completed: ${snapshot.firstRunCompleted}")
            append("Last bridge error: ${snapshot.lastBridgeError}")
        }
        // Rows are rebuilt from scratch on every render, so rows are never duplicated and the list
        // always matches the latest snapshot.
        binding.grantsContainer.removeAllViews()
        if (snapshot.grants.isEmpty()) {
            // With an empty grant map, a single informational row with its revoke button hidden is
            // shown instead of an empty container.
            binding.grantsContainer.isVisible = true
            // Placeholder row shown while there are no saved origin decisions
            val itemBinding = ItemOriginGrantBinding.inflate(layoutInflater, binding.grantsContainer, false)
            itemBinding.originText.text = "No saved per-origin decisions yet."
            itemBinding.grantsText.text = "Origins will appear here after you allow or deny a bridge feature."
            itemBinding.revokeButton.isVisible = false
            binding.grantsContainer.addView(itemBinding.root)
            return
        }
        // One row per grant, in the order the snapshot lists them.
        snapshot.grants.forEach { grant ->
            val itemBinding = ItemOriginGrantBinding.inflate(layoutInflater, binding.grantsContainer, false)
            itemBinding.originText.text = grant.origin
            // One line per feature, for example "Vibration: AllowAlways" and "Location: DenyAlways" on
            // separate lines.
            itemBinding.grantsText.text = grant.decisions.entries.joinToString(separator = "\n") { (feature, decision) ->
                "${feature.label}: $decision"
            }
            // The listener holds this row's origin. The refresh that follows rebuilds the list
            // from whatever grants the host reports next.
            itemBinding.revokeButton.setOnClickListener {
                host.revokeOrigin(grant.origin)
                snackbar("Revoked saved decisions for ${grant.origin}.")
                refreshSnapshot()
            }
            binding.grantsContainer.addView(itemBinding.root)
        }
    }

    // A host callback can answer after the screen has closed; there is nothing left to show it on.
    private fun snackbar(message: String) {
        // Returns quietly when there is no view to attach the snackbar to.
        val root = _binding?.root ?: return
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        const val TAG = "settings_fragment"
    }
}
