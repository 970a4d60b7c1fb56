/*
 * Wraps a DomainError in an exception with a fixed message; the error property carries the detail.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DomainError

class LocationSourceException(val error: DomainError) : Exception("Location source operation failed")
