/*
 * Holds the pos and neg version strings plus a build number.
 */
package com.quasarix.location

data class BatteryFwData(val posVersion: String, val negVersion: String, val buildNumber: Int)
