/*
 * Wraps a single trackId string as the result of creating a track.
 */
package com.quasarix.location

data class CreateTrackResponse(
    val trackId: String
)
