package com.valdario.nextlimit.core.model

/** Moderation and local-display state for crowdsourced evidence. */
public enum class CommunityReportStatus { PENDING, CONFIRMED, REJECTED, EXPIRED }
