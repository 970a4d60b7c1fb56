/*
 * Lists the compression modes an offline package can use.
 */
package com.valdario.nextlimit.core.model

enum class OfflinePackageCompression {
    NONE,
    GZIP
}
