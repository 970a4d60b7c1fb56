/*
 * Holds announcement settings, defaulting to French, normal style and a 15-second cooldown. The
 * constructor throws IllegalArgumentException for a zero or negative cooldown, so every instance
 * keeps a positive gap between announcements.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.AnnouncementPolicy
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeechStyle
import java.time.Duration

/** Settings controlling how speed-limit changes are announced. */
data class AnnouncementPreferences(
    val policy: AnnouncementPolicy = AnnouncementPolicy(),
    val speechStyle: SpeechStyle = SpeechStyle.NORMAL,
    val speechLanguage: SpeechLanguage = SpeechLanguage.FRENCH,
    val cooldown: Duration = DEFAULT_ANNOUNCEMENT_COOLDOWN,
) {
    init {
        require(!cooldown.isZero && !cooldown.isNegative) { "cooldown must be positive" }
    }
}
