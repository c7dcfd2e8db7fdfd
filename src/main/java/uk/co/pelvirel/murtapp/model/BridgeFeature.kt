/*
 * Lists the bridge features, each with a wire name for matching and a readable label.
 */
package uk.co.pelvirel.murtapp.model

enum class BridgeFeature(val wireName: String, val label: String) {
    Notifications("notifications", "Notifications"),
    Vibration("vibration", "Vibration"),
    Location("location", "Location"),
    KeepAwake("keepAwake", "Keep awake");

    companion object {
        /**
         * Matching ignores case, so "KEEPAWAKE" gives KeepAwake; an unknown name gives null.
         */
        fun fromWireName(value: String): BridgeFeature? =
            entries.firstOrNull { it.wireName.equals(value, ignoreCase = true) }
    }
}
