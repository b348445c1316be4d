/*
 * Shows a bottom sheet of tracks near the device's last known location and lets the user who
 * created a track edit its gate, rerecord it or delete it. onViewCreated reads a GPS or network
 * fix and fetches nearby tracks on an IO coroutine. It then runs ShowNearbyTracksClosure on the
 * main dispatcher, passing it the views, the result and this fragment. Row menu actions call back
 * into confirmDelete, openEdit and openRerecord. Deleting uses the CognitoAuthManager created in
 * onViewCreated and, on success, removes the row from the adapter.
 */
package com.quasarix.location

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class NearbyTracksBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "NearbyTracksBottomSheet"
        /**
         * Passed unchanged as the radius argument of TrackApi.nearbyTracks.
         */
        private const val RADIUS_M = 10_000  // 10 km
    }

    /**
     * One client per fragment instance, shared by the nearby lookup and the delete request.
     */
    private val http = OkHttpClient()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_nearby_tracks, container, false)

    /**
     * Assigned at the start of onViewCreated and read by doDelete, so reading it before the view
     * exists throws UninitializedPropertyAccessException.
     */
    internal lateinit var auth: CognitoAuthManager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        auth = CognitoAuthManager(requireContext())
        val progress = view.findViewById<ProgressBar>(R.id.progressNearby)
        val rvTracks = view.findViewById<RecyclerView>(R.id.rvNearbyTracks)
        val tvEmpty  = view.findViewById<TextView>(R.id.tvNearbyEmpty)
        val btnRecord = view.findViewById<Button>(R.id.btnRecordNewTrack)

        rvTracks.layoutManager = LinearLayoutManager(requireContext())

        btnRecord.setOnClickListener {
            dismiss()
            startActivity(Intent(requireContext(), RecordTrackActivity::class.java))
        }

        // Radius is fixed at 10 km.

        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is tried first, then network. A missing fix or any exception, such as a
        // SecurityException without location permission, yields null. No fresh location is
        // requested, so the fix may be old.
        val loc = try {
            @Suppress("MissingPermission")
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (_: Throwable) { null }

        // With no fix, no network call is made and the sheet only shows the message.
        if (loc == null) {
            progress.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "No GPS location available"
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // runCatching turns network or parsing errors into a failed Result, so the main-thread
            // block always receives a value instead of the IO coroutine throwing.
            val result = runCatching {
                TrackApi.nearbyTracks(http, loc.latitude, loc.longitude, RADIUS_M)
            }
            // The second argument is the suspend block itself, run on the main thread so it can
            // touch the views.
            withContext(
                Dispatchers.Main,
                ShowNearbyTracksClosure(progress, result, tvEmpty, this@NearbyTracksBottomSheet, rvTracks)
            )
        }
    }


    /**
     * Only the positive button reaches doDelete; Cancel just closes the dialog.
     */
    internal fun confirmDelete(track: TrackDefinition, adapter: TracksAdapter) {
        AlertDialog.Builder(requireContext())
            .setTitle("Delete “${track.name}”?")
            .setMessage("This will permanently delete the track and wipe its entire leaderboard. This cannot be undone.")
            .setPositiveButton("Delete") { _, _ -> doDelete(track, adapter) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun doDelete(track: TrackDefinition, adapter: TracksAdapter) {
        lifecycleScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // A null token becomes a failure, so a signed-out user sees "Not signed in" in the
                // failure dialog.
                val token = auth.freshIdToken() ?: throw Exception("Not signed in")
                TrackApi.deleteTrack(http, token, track.trackId)
            }
            withContext(Dispatchers.Main) {
                // On success the row is removed by trackId. On failure the exception's message is
                // shown, and it may be null.
                result.onSuccess { adapter.remove(track) }
                      .onFailure { e ->
                          AlertDialog.Builder(requireContext())
                              .setTitle("Delete failed")
                              .setMessage(e.message)
                              .setPositiveButton("OK", null)
                              .show()
                      }
            }
        }
    }

    internal fun openEdit(track: TrackDefinition) {
        // The sheet is dismissed first. If the host is not a MainActivity, nothing else happens.
        dismiss()
        (activity as? MainActivity)?.editGate(track)
    }

    internal fun openRerecord(track: TrackDefinition) {
        dismiss()
        val intent = Intent(requireContext(), RecordTrackActivity::class.java)
        // The plain Record button starts the same activity without these extras. They carry the
        // existing track's id and name.
        intent.putExtra("extra_track_id",   track.trackId)
        intent.putExtra("extra_track_name", track.name)
        startActivity(intent)
    }

    /**
     * Holds a mutable list so remove can drop rows in place. Row actions go to the supplied
     * callbacks.
     */
    inner class TracksAdapter(
        private val tracks: MutableList<TrackDefinition>,
        private val myUserId: String,
        private val onClick:    (TrackDefinition) -> Unit,
        private val onDelete:   (TrackDefinition, TracksAdapter) -> Unit,
        private val onRerecord: (TrackDefinition) -> Unit,
        private val onEdit:     (TrackDefinition) -> Unit
    ) : RecyclerView.Adapter<TracksAdapter.VH>() {
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView    = view.findViewById(R.id.tvTrackName)
            val tvDist: TextView    = view.findViewById(R.id.tvTrackDist)
            val btnMenu: ImageButton = view.findViewById(R.id.btnTrackMenu)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_track, parent, false))
        override fun getItemCount() = tracks.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val t = tracks[pos]
            h.tvName.text = t.name
            // For example, 1500.0 becomes "1.5 km away" and 999.9 becomes "999 m away", because
            // toInt truncates. A null distance leaves the text blank. The decimal separator
            // follows the default locale.
            h.tvDist.text = t.distanceM?.let {
                if (it >= 1000) "${"%.1f".format(it / 1000)} km away" else "${it.toInt()} m away"
            } ?: ""
            h.itemView.setOnClickListener { onClick(t) }
            // The menu appears only on rows whose createdBy equals myUserId. A null createdBy
            // never matches.
            if (t.createdBy != null && t.createdBy == myUserId) {
                h.btnMenu.visibility = View.VISIBLE
                h.btnMenu.setOnClickListener { anchor ->
                    val popup = PopupMenu(anchor.context, anchor)
                    popup.menu.add(0, 0, 0, "Edit gate")
                    popup.menu.add(0, 1, 1, "Rerecord")
                    popup.menu.add(0, 2, 2, "Delete")
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            0 -> { onEdit(t);     true }
                            1 -> { onRerecord(t); true }
                            // The adapter passes itself so doDelete can remove the row once the
                            // server confirms.
                            2 -> { onDelete(t, this); true }
                            else -> false
                        }
                    }
                    popup.show()
                }
            } else {
                // Views are recycled, so a row must hide a button that an earlier owner row
                // showed.
                h.btnMenu.visibility = View.GONE
            }
        }

        fun remove(track: TrackDefinition) {
            // Matching is by trackId rather than by object identity. If the track is already gone,
            // nothing changes.
            val idx = tracks.indexOfFirst { it.trackId == track.trackId }
            if (idx >= 0) {
                tracks.removeAt(idx)
                notifyItemRemoved(idx)
            }
        }
    }
}
