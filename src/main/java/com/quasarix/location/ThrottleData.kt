/*
 * Bundles throttle position with the iqFb and idFb integers into one value.
 */
package com.quasarix.location

data class ThrottleData(
    val position: Int,
    val iqFb: Int,
    val idFb: Int
)
