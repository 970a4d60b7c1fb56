/*
 * Path, relative to the app files directory, of the pending reports JSON file.
 */
@file:JvmName("FileCommunityReportRepositoryKt")

package com.valdario.nextlimit.core.data.road

internal const val COMMUNITY_REPORT_FILE = "road-data/community/pending.json"
