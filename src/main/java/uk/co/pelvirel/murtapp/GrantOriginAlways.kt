/*
 * Records that this origin is always allowed this bridge feature, the counterpart of
 * denyOriginAlways.
 */
package uk.co.pelvirel.murtapp

import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision

internal suspend fun MainActivity.grantOriginAlways(origin: String, feature: BridgeFeature) {
    preferencesRepository.setOriginDecision(origin, feature, GrantDecision.AllowAlways)
}
