/*
 * Rounds distances to speakable steps and spells them out in French or English. Both languages
 * share roundMeters. The unrounded distance decides between kilometers and meters, so anything
 * from 950 m upward is spoken in kilometers.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeechLanguage
import kotlin.math.roundToInt

private const val SHORT_DISTANCE_UPPER_BOUND_METERS = 100.0

private const val KILOMETER_DISTANCE_LOWER_BOUND_METERS = 950.0

private const val SHORT_DISTANCE_STEP_METERS = 10.0

private const val MEDIUM_DISTANCE_STEP_METERS = 50.0

private const val KILOMETER_STEP_METERS = 1000.0

class DistanceFormatter {
    fun roundMeters(distanceMeters: Double): Int {
        requireValidDistance(distanceMeters)
        // Steps grow with distance: 87 m rounds to 90, 120 m to 100, 949 m to 950, and 1499 m to
        // 1000.
        val step = when {
            distanceMeters < SHORT_DISTANCE_UPPER_BOUND_METERS -> SHORT_DISTANCE_STEP_METERS
            distanceMeters < KILOMETER_DISTANCE_LOWER_BOUND_METERS -> MEDIUM_DISTANCE_STEP_METERS
            else -> KILOMETER_STEP_METERS
        }
        val roundedMeters = (distanceMeters / step).roundToInt() * step
        // The product is a Double, so results past Int.MAX_VALUE are caught here with
        // IllegalArgumentException before conversion.
        require(roundedMeters <= Int.MAX_VALUE) {
            "distanceMeters is too large to be represented"
        }
        return roundedMeters.toInt()
    }

    /**
     * Negative, NaN or infinite distances throw IllegalArgumentException through roundMeters.
     * French is the default language.
     */
    fun format(distanceMeters: Double, language: SpeechLanguage = SpeechLanguage.FRENCH): String {
        val roundedMeters = roundMeters(distanceMeters)
        return when (language) {
            SpeechLanguage.FRENCH -> formatFrench(distanceMeters, roundedMeters)
            SpeechLanguage.ENGLISH -> formatEnglish(distanceMeters, roundedMeters)
        }
    }

    private fun formatFrench(
        distanceMeters: Double,
        roundedMeters: Int,
    ): String =
        if (distanceMeters >= KILOMETER_DISTANCE_LOWER_BOUND_METERS) {
            // Because the branch tests the raw distance, 950 m rounds to 1000 and is spoken as "1
            // kilomètre", while 1500 m rounds to 2000 and becomes "2 kilomètres".
            val kilometers = roundedMeters / KILOMETER_STEP_METERS.toInt()
            val unit = if (kilometers == 1) "kilomètre" else "kilomètres"
            "$kilometers $unit"
        } else {
            "$roundedMeters mètres"
        }

    private fun formatEnglish(
        distanceMeters: Double,
        roundedMeters: Int,
    ): String =
        if (distanceMeters >= KILOMETER_DISTANCE_LOWER_BOUND_METERS) {
            val kilometers = roundedMeters / KILOMETER_STEP_METERS.toInt()
            val unit = if (kilometers == 1) "kilometer" else "kilometers"
            "$kilometers $unit"
        } else {
            "$roundedMeters meters"
        }

    private fun requireValidDistance(distanceMeters: Double) {
        require(distanceMeters.isFinite() && distanceMeters >= 0.0) {
            "distanceMeters must be finite and not negative"
        }
    }
}
