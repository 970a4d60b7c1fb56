/*
 * Builds the French or English sentences spoken for speed-limit announcements: an upcoming limit
 * by distance or by seconds, the current zone, an overspeed warning, a control zone ahead, and a
 * hint to ease off before a change. Every sentence that names a limit gets it from the private
 * spokenSpeed extension as the value followed by unit words. Distance wording and rounding come
 * from the injected DistanceFormatter. Distance and time results are wrapped in
 * FormattedAnnouncementText with the number they describe; the other methods return plain strings.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeechStyle
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedUnit

/**
 * Within this class the distance formatter is called only through format and roundMeters, so a
 * substitute passed in tests needs only those two to behave.
 */
class AnnouncementTextFormatter(
    private val distanceFormatter: DistanceFormatter = DistanceFormatter(),
) {
    fun format(
        targetSpeedLimit: SpeedLimit,
        distanceMeters: Double,
        style: SpeechStyle,
        language: SpeechLanguage = SpeechLanguage.FRENCH,
    ): FormattedAnnouncementText {
        // The raw meters go separately to format for the spoken words and to roundMeters for the
        // number stored in the result; neither call feeds the other.
        val formattedDistance = distanceFormatter.format(distanceMeters, language)
        val roundedDistance = distanceFormatter.roundMeters(distanceMeters)
        val speed = targetSpeedLimit.spokenSpeed(language)
        // The nested when over language and then style is an expression on enums, so adding a
        // language or a style will not compile until a sentence is written here.
        val text = when (language) {
            SpeechLanguage.FRENCH -> when (style) {
                SpeechStyle.NORMAL -> "Limitation à $speed dans $formattedDistance."
                // Concise drops the lead-in word, so a 50 km/h limit reads "50 kilomètres heure
                // dans" followed by the distance.
                SpeechStyle.CONCISE -> "$speed dans $formattedDistance."
            }
            SpeechLanguage.ENGLISH -> when (style) {
                SpeechStyle.NORMAL -> "Speed limit $speed in $formattedDistance."
                SpeechStyle.CONCISE -> "$speed in $formattedDistance."
            }
        }
        return FormattedAnnouncementText(
            text = text,
            distanceMeters = roundedDistance,
        )
    }

    fun formatTime(
        targetSpeedLimit: SpeedLimit,
        estimatedSeconds: Long,
        style: SpeechStyle,
        language: SpeechLanguage = SpeechLanguage.FRENCH,
    ): FormattedAnnouncementText {
        // Zero or negative seconds throw IllegalArgumentException, so callers must only ask for a
        // timed announcement when the estimate is positive.
        require(estimatedSeconds > 0L)
        val speed = targetSpeedLimit.spokenSpeed(language)
        val time = when (language) {
            // Only exactly 1 takes the singular: 1 gives "1 seconde", while 12 gives "12
            // secondes".
            SpeechLanguage.FRENCH -> if (estimatedSeconds == 1L) "1 seconde" else "$estimatedSeconds secondes"
            SpeechLanguage.ENGLISH -> if (estimatedSeconds == 1L) "1 second" else "$estimatedSeconds seconds"
        }
        val text = when (language) {
            SpeechLanguage.FRENCH -> when (style) {
                SpeechStyle.NORMAL -> "Passage à $speed dans $time."
                SpeechStyle.CONCISE -> "$speed dans $time."
            }
            SpeechLanguage.ENGLISH -> when (style) {
                SpeechStyle.NORMAL -> "Speed limit changes to $speed in $time."
                SpeechStyle.CONCISE -> "$speed in $time."
            }
        }
        // Distance is null and estimatedSeconds is set here, the reverse of what format and
        // formatRelease set.
        return FormattedAnnouncementText(text = text, distanceMeters = null, estimatedSeconds = estimatedSeconds)
    }

    /**
     * Returns a bare string because the sentence carries no distance or time; for 90 km/h in
     * English it is "90 kilometers per hour zone."
     */
    fun formatCurrent(
        speedLimit: SpeedLimit,
        language: SpeechLanguage = SpeechLanguage.FRENCH,
    ): String {
        val speed = speedLimit.spokenSpeed(language)
        return when (language) {
            SpeechLanguage.FRENCH -> "Zone $speed."
            SpeechLanguage.ENGLISH -> "$speed zone."
        }
    }

    fun formatOverspeed(
        speedLimit: SpeedLimit,
        language: SpeechLanguage = SpeechLanguage.FRENCH,
    ): String {
        val speed = speedLimit.spokenSpeed(language)
        return when (language) {
            SpeechLanguage.FRENCH -> "Attention, vous roulez au-dessus de la limitation de $speed."
            SpeechLanguage.ENGLISH -> "Caution, you are driving above the $speed speed limit."
        }
    }

    /**
     * The sentence does not depend on any limit, so only the language is taken.
     */
    fun formatSafetyZone(language: SpeechLanguage = SpeechLanguage.FRENCH): String = when (language) {
        SpeechLanguage.FRENCH -> "Zone de contrôle en approche."
        SpeechLanguage.ENGLISH -> "Speed control zone ahead."
    }

    /**
     * There is no style parameter, so the long sentence is used in every case.
     */
    fun formatRelease(
        targetSpeedLimit: SpeedLimit,
        distanceMeters: Double,
        language: SpeechLanguage = SpeechLanguage.FRENCH,
    ): FormattedAnnouncementText {
        val formattedDistance = distanceFormatter.format(distanceMeters, language)
        val speed = targetSpeedLimit.spokenSpeed(language)
        val text = when (language) {
            SpeechLanguage.FRENCH -> "Vous pouvez relâcher l’accélérateur pour anticiper le passage à $speed dans $formattedDistance."
            SpeechLanguage.ENGLISH -> "You can ease off the accelerator for the change to $speed in $formattedDistance."
        }
        // As in format, the stored distance is rounded from the same raw meters that were turned
        // into words.
        return FormattedAnnouncementText(
            text = text,
            distanceMeters = distanceFormatter.roundMeters(distanceMeters),
        )
    }
}

/**
 * Joins the limit's value, printed as it stands with no conversion, to the unit words for the
 * language; value 30 in MILES_PER_HOUR in French gives "30 miles par heure".
 */
private fun SpeedLimit.spokenSpeed(language: SpeechLanguage): String {
    val unitText = when (language) {
        SpeechLanguage.FRENCH -> when (unit) {
            SpeedUnit.KILOMETERS_PER_HOUR -> "kilomètres heure"
            SpeedUnit.MILES_PER_HOUR -> "miles par heure"
        }
        SpeechLanguage.ENGLISH -> when (unit) {
            SpeedUnit.KILOMETERS_PER_HOUR -> "kilometers per hour"
            SpeedUnit.MILES_PER_HOUR -> "miles per hour"
        }
    }
    return "$value $unitText"
}
