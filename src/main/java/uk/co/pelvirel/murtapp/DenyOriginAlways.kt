/*
 * Records that this origin is always denied this bridge feature in the preferences repository.
 */
package uk.co.pelvirel.murtapp

import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision

internal suspend fun MainActivity.denyOriginAlways(origin: String, feature: BridgeFeature) {
    preferencesRepository.setOriginDecision(origin, feature, GrantDecision.DenyAlways)
}
