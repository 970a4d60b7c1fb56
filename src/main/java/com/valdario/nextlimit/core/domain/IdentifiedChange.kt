/*
 * Internal pairing of a KnownChange with its AnnouncementIdentity as one value.
 */
package com.valdario.nextlimit.core.domain

internal data class IdentifiedChange(
    val known: KnownChange,
    val identity: AnnouncementIdentity,
)
