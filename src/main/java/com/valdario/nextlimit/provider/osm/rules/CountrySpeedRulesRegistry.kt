/*
 * Looks up a rule set by country code without regard to case, so "fr" finds FranceSpeedRules;
 * unknown codes return null.
 */
package com.valdario.nextlimit.provider.osm.rules

import java.util.Locale
import javax.inject.Inject

class CountrySpeedRulesRegistry @Inject constructor() {
    /**
     * associateBy keeps the last set when two share a countryCode.
     */
    private val rulesByCountry: Map<String, CountrySpeedRuleSet> =
        listOf(FranceSpeedRules, BelgiumSpeedRules, GermanySpeedRules)
            .associateBy { it.countryCode }

    fun rules(countryCode: String): CountrySpeedRuleSet? =
        rulesByCountry[countryCode.uppercase(Locale.ROOT)]
}
