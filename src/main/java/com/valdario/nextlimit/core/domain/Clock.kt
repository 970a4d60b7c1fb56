/*
 * Supplies the current instant; as a fun interface it can be given as a lambda.
 */
package com.valdario.nextlimit.core.domain

import java.time.Instant

fun interface Clock {
    fun now(): Instant
}
