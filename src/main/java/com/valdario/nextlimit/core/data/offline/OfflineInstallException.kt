/*
 * An IOException that carries an OfflineMapError, using the error's name as message.
 */
package com.valdario.nextlimit.core.data.offline

import com.valdario.nextlimit.core.model.OfflineMapError
import java.io.IOException

class OfflineInstallException(
    val error: OfflineMapError,
    cause: Throwable? = null,
) : IOException(error.name, cause)
