package com.quasarix.location

/**
 * Immutable holder of five integers, with value-based equality and copy.
 */
data class VcuInfoData(
    val field1: Int,
    val field2: Int,
    val field3: Int,
    val field4: Int,
    val field5: Int
)
