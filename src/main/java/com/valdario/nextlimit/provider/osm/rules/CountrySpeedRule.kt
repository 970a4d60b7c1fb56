/*
 * Describes one country speed rule, with its km/h value, source, confidence and legal reference,
 * and converts it to a SpeedLimitInfo.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.SpeedLimitSource

data class CountrySpeedRule(
    val countryCode: String,
    val context: String,
    val valueKph: Int,
    val source: SpeedLimitSource,
    val confidence: Double,
    val legalReference: String,
) {
    /**
     * Only the value, source and confidence are carried over; countryCode, context and
     * legalReference stay on the rule.
     */
    fun toSpeedLimitInfo(): SpeedLimitInfo =
        SpeedLimitInfo(
            value = SpeedLimit(valueKph),
            source = source,
            confidence = ProviderConfidence(confidence),
        )
}
