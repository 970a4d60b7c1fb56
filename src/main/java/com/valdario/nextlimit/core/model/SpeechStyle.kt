/*
 * Two speech styles, NORMAL and CONCISE, with no behaviour defined here.
 */
package com.valdario.nextlimit.core.model

enum class SpeechStyle {
    NORMAL,
    CONCISE,
}
