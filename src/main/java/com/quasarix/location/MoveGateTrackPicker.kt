/*
 * Turns a nearby-tracks lookup into a pick list: restores the button, toasts on failure or when no
 * tracks came back, and passes the chosen track with the stored coordinates to moveGateTo.
 */
package com.quasarix.location

import android.app.AlertDialog
import android.widget.Toast

internal fun showMoveGateTrackPicker(
    activity: RecordTrackActivity,
    result: Result<NearbyTracksResponse>,
    fix: LocationProvider.Fix,
) {
    activity.btnMoveGate.isEnabled = true
    activity.btnMoveGate.text = "📍 Move existing gate here"
    result.onFailure { err ->
        Toast.makeText(activity, "Could not fetch tracks: ${err.message}", Toast.LENGTH_LONG)
            .show()
        return
    }
    // A null response body counts as no tracks.
    val tracks = result.getOrNull()?.tracks ?: emptyList()
    if (tracks.isEmpty()) {
        Toast.makeText(activity, "No tracks found within 5km", Toast.LENGTH_SHORT).show()
        return
    }
    // Labels keep the order of tracks so the dialog index maps straight back; a distance of 412.6
    // shows as "(413m away)", and a null distance adds nothing.
    val labels = tracks.map { t ->
        val distStr = t.distanceM?.let { " (${String.format("%.0fm", it)} away)" } ?: ""
        "${t.name}$distStr"
    }.toTypedArray()

    AlertDialog.Builder(activity)
        .setTitle("Move gate of which track?")
        .setItems(labels) { _, idx ->
            activity.moveGateTo(tracks[idx], fix.lat, fix.lon)
        }
        .setNegativeButton("Cancel", null)
        .show()
}
