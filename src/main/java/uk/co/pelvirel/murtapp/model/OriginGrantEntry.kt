/*
 * Pairs one origin with its decision for each bridge feature; these entries fill the settings
 * state's grants.
 */
package uk.co.pelvirel.murtapp.model

data class OriginGrantEntry(
    val origin: String,
    val decisions: Map<BridgeFeature, GrantDecision>,
)
