/*
 * Why an announcement is held back instead of spoken now.
 */
package com.valdario.nextlimit.core.domain

enum class AnnouncementWaitReason {
    OUTSIDE_LEAD_WINDOW,
    COOLDOWN,
    CONFIRMING_CANDIDATE,
}
