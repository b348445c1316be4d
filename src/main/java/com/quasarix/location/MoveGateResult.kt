/*
 * Ends a move-gate request: restores the button on any outcome, then toasts success with the track
 * name or the error message.
 */
package com.quasarix.location

import android.widget.Toast

internal fun moveGateResult(
    activity: RecordTrackActivity,
    result: Result<Unit>,
    track: TrackDefinition,
) {
    activity.btnMoveGate.isEnabled = true
    activity.btnMoveGate.text = "📍 Move existing gate here"
    if (result.isSuccess) {
        Toast.makeText(activity, "✅ Gate for \"${track.name}\" moved!", Toast.LENGTH_LONG).show()
    }
    result.onFailure {
        Toast.makeText(activity, "Failed: ${it.message}", Toast.LENGTH_LONG).show()
    }
}
