/*
 * Restores the save button for another attempt and toasts the error's message.
 */
package com.quasarix.location

import android.widget.Toast

internal fun saveFailed(activity: RecordTrackActivity, e: Throwable) {
    activity.btnSave.isEnabled = true
    activity.btnSave.text = "✅ Save track"
    Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
}
