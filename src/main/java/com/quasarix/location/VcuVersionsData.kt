package com.quasarix.location

/** Version information reported by the VCU. */
data class VcuVersionsData(
    val picVersion:    String,
    val topVersion:    String,
    val bottomVersion: String,
    val fwfsVersion:   String,
    val serialNumber:  Int
)
