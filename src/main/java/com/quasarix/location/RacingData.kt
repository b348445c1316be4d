/*
 * Immutable holder for racing settings and their expiry timestamp.
 */
package com.quasarix.location

data class RacingData(
    val mode: Int,
    val curve: Int,
    val throttleMultiplier: Int,
    val category: Int,
    val expireTimestamp: Long
)
