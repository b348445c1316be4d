/*
 * Shows a bottom sheet where the user starts or stops location broadcasting for a group code under
 * a nickname. onViewCreated fills both fields from the "quasarix_prefs" preferences. It then asks
 * the hosting MainActivity whether tracking runs and sets the button and status text to match. On
 * each button click, stopping hands off to the activity and hides the ntfy link, while starting
 * checks both fields, saves them and hands off to the activity. showNtfyLink turns a TextView into
 * a ntfy subscription link that tries the app first and the web page second.
 */
package com.quasarix.location

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TrackingBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "TrackingBottomSheet"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_tracking, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etGroupCode = view.findViewById<EditText>(R.id.etGroupCode)
        val etNickname = view.findViewById<EditText>(R.id.etNickname)
        val btnToggle = view.findViewById<Button>(R.id.btnToggle)
        val tvStatus = view.findViewById<TextView>(R.id.tvStatus)
        val tvNtfyLink = view.findViewById<TextView>(R.id.tvNtfyLink)

        // Load saved values
        val prefs = requireContext().getSharedPreferences("quasarix_prefs", Context.MODE_PRIVATE)
        etGroupCode.setText(prefs.getString("group_code", ""))
        etNickname.setText(prefs.getString("nickname", ""))

        // Check current tracking state
        val activity = activity as? MainActivity
        // If the host is not a MainActivity, activity is null, so the comparison with true gives
        // false and the sheet opens in the stopped state.
        val isRunning = activity?.isTrackingRunning() == true
        updateToggleButton(btnToggle, isRunning)
        if (isRunning) {
            // The status is built from the saved preferences rather than from the EditTexts, which
            // hold the same values at this point.
            val group = prefs.getString("group_code", "") ?: ""
            val nick = prefs.getString("nickname", "") ?: ""
            tvStatus.text = "Broadcasting as $nick in $group"
        }

        // Show ntfy link if topic exists and we're tracking
        val savedTopic = prefs.getString("ntfy_topic", "")
        // The link appears only when the sheet opens while tracking runs; neither branch of the
        // click handler shows it.
        if (!savedTopic.isNullOrEmpty() && isRunning) {
            showNtfyLink(tvNtfyLink, savedTopic)
        }

        btnToggle.setOnClickListener {
            // Trimming means a field of only spaces counts as empty in the checks below.
            val code = etGroupCode.text.toString().trim()
            val name = etNickname.text.toString().trim()

            // The running state is asked again on every click rather than reusing isRunning, so
            // the toggle follows the activity even after earlier clicks.
            if (activity?.isTrackingRunning() == true) {
                activity.stopTrackingFromSheet()
                updateToggleButton(btnToggle, false)
                tvStatus.text = "Stopped"
                tvNtfyLink.visibility = View.GONE
            } else {
                if (code.isEmpty()) { Toast.makeText(context, "Enter a group code", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                if (name.isEmpty()) { Toast.makeText(context, "Enter a nickname", Toast.LENGTH_SHORT).show(); return@setOnClickListener }

                // Saving before starting lets the sheet restore these values when it is next
                // opened; apply writes them without blocking the click.
                prefs.edit().putString("group_code", code).putString("nickname", name).apply()
                activity?.startTrackingFromSheet(code, name)
                updateToggleButton(btnToggle, true)
                tvStatus.text = "Broadcasting as $name in $code"
            }
        }
    }

    private fun updateToggleButton(btn: Button, running: Boolean) {
        btn.text = if (running) "Stop Tracking" else "Start Tracking"
    }

    private fun showNtfyLink(tv: TextView, topic: String) {
        // ntfy:// deep link opens the ntfy app directly
        val ntfyUrl = "ntfy://subscribe?topic=$topic&baseUrl=https://ntfy.sh"
        val webUrl = "https://ntfy.sh/$topic"

        tv.text = "📲 Subscribe to push notifications"
        tv.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark))
        tv.visibility = View.VISIBLE
        tv.setOnClickListener {
            // Try ntfy app first, fall back to web
            try {
                // ACTION_VIEW with the ntfy scheme throws when no installed app handles it, and
                // the catch then opens the https page for the same topic.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ntfyUrl)))
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
            }
        }
    }
}
