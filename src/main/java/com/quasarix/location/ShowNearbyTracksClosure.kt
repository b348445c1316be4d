/*
 * Shows the outcome of a nearby-tracks load. It hides the progress bar, then either shows the
 * empty label (no tracks or failure) or installs a TracksAdapter whose callbacks call back into
 * the sheet.
 */
package com.quasarix.location

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope

internal class ShowNearbyTracksClosure(
    private val progress: ProgressBar,
    private val result: Result<NearbyTracksResponse>,
    private val tvEmpty: TextView,
    private val sheet: NearbyTracksBottomSheet,
    private val rvTracks: RecyclerView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        progress.visibility = View.GONE
        // On failure the empty label is reused with replacement text, and the error itself is not
        // shown.
        result.fold(
            onSuccess = { resp ->
                if (resp.tracks.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                } else {
                    // The adapter gets a mutable copy of the tracks, and its delete callback
                    // receives the adapter so the sheet can update that list.
                    val list = resp.tracks.toMutableList()
                    // A tap dismisses the sheet first. The pan happens only when the sheet's
                    // activity is a MainActivity.
                    val adapter = sheet.TracksAdapter(
                        list,
                        sheet.auth.userId,
                        onClick = { t ->
                            sheet.dismiss()
                            (sheet.activity as? MainActivity)?.panToTrack(t)
                        },
                        onDelete = { t, adp -> sheet.confirmDelete(t, adp) },
                        onRerecord = { t -> sheet.openRerecord(t) },
                        onEdit = { t -> sheet.openEdit(t) }
                    )
                    rvTracks.adapter = adapter
                }
            },
            onFailure = {
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Failed to load tracks"
            }
        )
    }
}
