/*
 * Lists the file formats an offline package can be stored in.
 */
package com.valdario.nextlimit.core.model

enum class OfflinePackageFormat {
    OSM_PBF,
    NEXTLIMIT_SQLITE
}
