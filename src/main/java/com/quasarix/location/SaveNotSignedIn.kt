/*
 * Re-enables and relabels the save button, then shows a not-signed-in toast.
 */
package com.quasarix.location

import android.widget.Toast

internal fun saveNotSignedIn(activity: RecordTrackActivity) {
    activity.btnSave.isEnabled = true
    activity.btnSave.text = "✅ Save track"
    Toast.makeText(activity, "Not signed in", Toast.LENGTH_LONG).show()
}
