/*
 * Keeps the app's settings in a private SharedPreferences file and mirrors them in the
 * MutableStateFlow behind settingsFlow. Every write, plain values and grants alike, goes through
 * edit, which applies the change and then rebuilds the whole AppSettingsState from preferences, so
 * collectors get a fresh snapshot after each setter. Grant methods parse the stored JSON string,
 * change it and write all of it back.
 */
package uk.co.pelvirel.murtapp.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import uk.co.pelvirel.murtapp.model.AppSettingsState
import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision
import uk.co.pelvirel.murtapp.model.OriginGrantEntry

/**
 * Keeps the app's settings in SharedPreferences; the per-origin decisions are one JSON string of
 * origin -> { feature wireName -> GrantDecision name }.
 */
class AppPreferencesRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Read once at construction, so state.value is valid before any edit; writes made by another
     * instance reach this flow only when this instance next edits.
     */
    private val state = MutableStateFlow(readState())

    /** The current state first, then each change. */
    val settingsFlow: Flow<AppSettingsState> = state

    suspend fun currentState(): AppSettingsState = state.value

    suspend fun setFirstRunCompleted() = edit { putBoolean(KEY_FIRST_RUN_COMPLETED, true) }

    suspend fun setSavedStartUrl(url: String) = edit { putString(KEY_SAVED_START_URL, url) }

    /**
     * Reset stores the given default rather than clearing, so savedStartUrl afterwards equals
     * defaultUrl, not empty.
     */
    suspend fun resetStartUrl(defaultUrl: String) = setSavedStartUrl(defaultUrl)

    suspend fun setLastLoadedUrl(url: String) = edit { putString(KEY_LAST_LOADED_URL, url) }

    suspend fun setLastBridgeError(message: String) = edit { putString(KEY_LAST_BRIDGE_ERROR, message) }

    /** Gives the origin an entry; decisions it already has are kept. */
    suspend fun upsertOrigin(origin: String) {
        val grants = readGrants()
        // An existing entry keeps its decisions; a new one is an empty object, which readState
        // shows as Ask for every feature.
        if (!grants.has(origin)) {
            writeGrants(grants.put(origin, JSONObject()))
        }
    }

    /** The stored decision, else Ask. */
    suspend fun getDecision(origin: String, feature: BridgeFeature): GrantDecision =
        decisionsOf(readGrants().optJSONObject(origin))[feature] ?: GrantDecision.Ask

    /** One decision per feature: a new one replaces the earlier. */
    suspend fun setOriginDecision(origin: String, feature: BridgeFeature, decision: GrantDecision) {
        val grants = readGrants()
        // optJSONObject gives null for an absent origin, so the first decision creates the entry;
        // put returns its receiver, so {} with Location set to AllowAlways becomes {origin:
        // {Location's wireName: "AllowAlways"}}.
        val decisions = grants.optJSONObject(origin) ?: JSONObject()
        writeGrants(grants.put(origin, decisions.put(feature.wireName, decision.name)))
    }

    /** Removes the origin's entry with all its decisions. */
    suspend fun clearOriginDecisions(origin: String) {
        val grants = readGrants()
        grants.remove(origin)
        writeGrants(grants)
    }

    private fun edit(change: SharedPreferences.Editor.() -> Unit) {
        // Editor.apply updates the in-memory preferences at once and writes to disk later, so
        // readState on the next line already sees the change.
        preferences.edit().apply(change).apply()
        state.value = readState()
    }

    private fun readGrants() = JSONObject(preferences.getString(KEY_ORIGIN_GRANTS, null) ?: "{}")

    private fun writeGrants(grants: JSONObject) = edit { putString(KEY_ORIGIN_GRANTS, grants.toString()) }

    private fun decisionsOf(stored: JSONObject?): Map<BridgeFeature, GrantDecision> {
        if (stored == null) return emptyMap()
        // mapNotNull drops keys that fromWireName does not recognise; a recognised key whose value
        // is not a GrantDecision name makes valueOf throw.
        return stored.keys().asSequence().mapNotNull { name ->
            BridgeFeature.fromWireName(name)?.let { it to GrantDecision.valueOf(stored.getString(name)) }
        }.toMap()
    }

    private fun readState(): AppSettingsState {
        val grants = readGrants()
        return AppSettingsState(
            savedStartUrl = preferences.getString(KEY_SAVED_START_URL, "").orEmpty(),
            lastLoadedUrl = preferences.getString(KEY_LAST_LOADED_URL, "").orEmpty(),
            lastBridgeError = preferences.getString(KEY_LAST_BRIDGE_ERROR, "").orEmpty(),
            firstRunCompleted = preferences.getBoolean(KEY_FIRST_RUN_COMPLETED, false),
            grants = grants.keys().asSequence().map { origin ->
                val stored = decisionsOf(grants.getJSONObject(origin))
                // Each origin lists every BridgeFeature entry, so an origin with one stored
                // decision still shows Ask for the rest.
                OriginGrantEntry(origin, BridgeFeature.entries.associateWith { stored[it] ?: GrantDecision.Ask })
            }.toList(),
        )
    }

    private companion object {
        const val PREFERENCES_NAME = "murtapp_settings"
        const val KEY_SAVED_START_URL = "saved_start_url"
        const val KEY_LAST_LOADED_URL = "last_loaded_url"
        const val KEY_LAST_BRIDGE_ERROR = "last_bridge_error"
        const val KEY_FIRST_RUN_COMPLETED = "first_run_completed"
        const val KEY_ORIGIN_GRANTS = "origin_grants"
    }
}
