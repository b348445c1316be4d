/*
 * Holds one map index as an immutable value with data-class equality.
 */
package com.quasarix.location

data class MapsData(val mapIndex: Int)
