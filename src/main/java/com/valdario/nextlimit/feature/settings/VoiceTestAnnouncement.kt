/*
 * Maps each speech language to the fixed sentence the settings voice test speaks. The when has no
 * else branch, so every language needs its own sentence here.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.SpeechLanguage

internal fun SpeechLanguage.voiceTestAnnouncement(): String {
    return when (this) {
        SpeechLanguage.FRENCH -> "Limitation à 70 kilomètres heure dans 300 mètres."
        SpeechLanguage.ENGLISH -> "Speed limit 70 kilometers per hour in 300 meters."
    }
}
