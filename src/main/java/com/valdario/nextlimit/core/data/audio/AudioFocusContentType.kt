/*
 * Content type for focus requests, mapped to CONTENT_TYPE_SPEECH by toAndroidContentType.
 */
package com.valdario.nextlimit.core.data.audio

internal enum class AudioFocusContentType {
    SPEECH,
}
