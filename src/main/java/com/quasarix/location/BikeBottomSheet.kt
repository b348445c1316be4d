/*
 * A bottom sheet dialog that reports the shared BLE manager's connection state, shows the last
 * telemetry known to MainActivity, and lets the user connect or disconnect, open StarkActivity or
 * clear the saved VIN. All wiring happens in onViewCreated: views are looked up, the local
 * refreshBleState maps the current StarkState to a status line and button text, and each click
 * handler reads ble.state again before acting. The status is refreshed only when the sheet opens
 * and after the connect button is tapped.
 */
package com.quasarix.location

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * BikeBottomSheet — shows BLE connection status, live telemetry,
 * and buttons to connect/disconnect/open Stark/forget bike.
 */
class BikeBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_bike, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvBleStatus       = view.findViewById<TextView>(R.id.tvBleStatus)
        val tvBattery         = view.findViewById<TextView>(R.id.tvBattery)
        val tvSpeed           = view.findViewById<TextView>(R.id.tvSpeed)
        val tvOdo             = view.findViewById<TextView>(R.id.tvOdo)
        val btnConnectDisconnect = view.findViewById<Button>(R.id.btnConnectDisconnect)
        val btnOpenStark      = view.findViewById<Button>(R.id.btnOpenStark)
        val btnForgetBike     = view.findViewById<Button>(R.id.btnForgetBike)

        // The same preferences file is used by Forget; savedVin is read once here, so the status
        // label keeps the VIN read when the sheet opened.
        val prefs   = requireContext().getSharedPreferences("quasarix_prefs", android.content.Context.MODE_PRIVATE)
        // The elvis covers a null return; an empty VIN selects the "No bike configured" label.
        val savedVin = prefs.getString("stark_vin", "") ?: ""
        // Taken from StarkActivity's companion rather than created here.
        val ble      = StarkActivity.bleManager

        // ── BLE status + connect button label ──────────────────────────────────
        fun refreshBleState() {
            val state = ble.state
            // READY and RUNNING count as connected, and so do CONNECTED and DISCOVERING;
            // CONNECTING is left out here but added back for the button label.
            val connected = state == StarkState.RUNNING || state == StarkState.READY ||
                            state == StarkState.CONNECTED || state == StarkState.DISCOVERING
            tvBleStatus.text = when (state) {
                StarkState.RUNNING     -> "🟢 Connected — receiving telemetry"
                StarkState.READY       -> "🟢 Connected — initialising…"
                StarkState.CONNECTED,
                StarkState.DISCOVERING -> "🟡 Connected — discovering services…"
                StarkState.CONNECTING  -> "🟡 Connecting…"
                StarkState.ERROR       -> "🔴 Error"
                else -> if (savedVin.isNotEmpty()) "⚫ Not connected ($savedVin)" else "⚫ No bike configured"
            }
            // For example, in CONNECTING the status reads "Connecting…" while the button reads
            // Disconnect, and tapping it then calls ble.disconnect().
            btnConnectDisconnect.text = if (connected || state == StarkState.CONNECTING) "Disconnect" else "Connect"
        }
        refreshBleState()

        // ── Telemetry — seed from last known values in MainActivity ─────────────
        val main = activity as? MainActivity
        // When the host isn't MainActivity or no telemetry is known, the three fields keep their
        // layout text; the values are seeded once and not updated here.
        main?.lastKnownTelemetry()?.let { t ->
            tvBattery.text = "🔋 ${t.battery}%"
            tvSpeed.text   = "🏎 ${"%.1f".format(t.speedKmh)} km/h"
            // odoM is divided by 1000 and formatted with no decimals, so 12600 m shows as 13 km.
            tvOdo.text     = "📍 ${"%.0f".format(t.odoM / 1000.0)} km"
        }

        // ── Connect / Disconnect ────────────────────────────────────────────────
        btnConnectDisconnect.setOnClickListener {
            val state = ble.state
            // This is the same set as in refreshBleState plus CONNECTING, which matches the states
            // in which the button reads Disconnect.
            val connected = state == StarkState.RUNNING || state == StarkState.READY ||
                            state == StarkState.CONNECTED || state == StarkState.DISCOVERING ||
                            state == StarkState.CONNECTING
            if (connected) {
                ble.disconnect()
            } else {
                // When main is null, a tap only refreshes the label.
                main?.autoConnectBike()
            }
            refreshBleState()
        }

        // ── Open StarkActivity ──────────────────────────────────────────────────
        btnOpenStark.setOnClickListener {
            dismiss()
            startActivity(Intent(requireContext(), StarkActivity::class.java))
        }

        // ── Forget bike ─────────────────────────────────────────────────────────
        btnForgetBike.setOnClickListener {
            // Nothing is cleared unless Forget is chosen; Cancel has a null listener and just
            // closes the dialog.
            AlertDialog.Builder(requireContext())
                .setTitle("Forget bike")
                .setMessage("This will clear the saved VIN and stop auto-connecting. Continue?")
                .setPositiveButton("Forget") { _, _ ->
                    prefs.edit().remove("stark_vin").remove("stark_most_recent_vin").apply()
                    // The VIN keys are removed first with apply(), which updates the in-memory
                    // preferences at once and writes to disk in the background.
                    ble.disconnect()
                    dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    companion object { const val TAG = "BikeBottomSheet" }
}
