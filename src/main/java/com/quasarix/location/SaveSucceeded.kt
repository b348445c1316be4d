/*
 * Marks the track saved, shows the confirmation, then closes the screen.
 */
package com.quasarix.location

import android.view.View
import android.widget.Toast

internal fun saveSucceeded(activity: RecordTrackActivity) {
    activity.state = RecordTrackActivity.State.SAVED
    activity.tvResult.visibility = View.VISIBLE
    activity.tvResult.text = "✅ Track saved!"
    Toast.makeText(activity, "Track created!", Toast.LENGTH_LONG).show()
    // Closing is posted to run 1500 ms later on the save button.
    activity.btnSave.postDelayed({ activity.finish() }, 1500)
}
