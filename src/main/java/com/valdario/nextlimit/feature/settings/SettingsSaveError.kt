/*
 * Lists failure kinds for saving settings; update failure is the only one.
 */
package com.valdario.nextlimit.feature.settings

enum class SettingsSaveError {
    UPDATE_FAILED,
}
