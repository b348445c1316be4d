/*
 * Groups the series, parallel and capacityWh integers into one immutable value.
 */
package com.quasarix.location

data class BatteryParamsData(val series: Int, val parallel: Int, val capacityWh: Int)
