/*
 * Re-enables and relabels the move-gate button, then shows a not-signed-in toast.
 */
package com.quasarix.location

import android.widget.Toast

internal fun moveGateNotSignedIn(activity: RecordTrackActivity) {
    activity.btnMoveGate.isEnabled = true
    activity.btnMoveGate.text = "📍 Move existing gate here"
    Toast.makeText(activity, "Not signed in", Toast.LENGTH_LONG).show()
}
