package com.quasarix.location

// ---- Data ----
data class NearbyTracksResponse(val tracks: List<TrackDefinition>)
