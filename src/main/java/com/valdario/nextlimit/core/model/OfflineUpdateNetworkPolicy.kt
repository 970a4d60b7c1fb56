/*
 * Lists which network types offline updates are allowed to use.
 */
package com.valdario.nextlimit.core.model

enum class OfflineUpdateNetworkPolicy {
    WIFI_ONLY,
    WIFI_AND_MOBILE
}
