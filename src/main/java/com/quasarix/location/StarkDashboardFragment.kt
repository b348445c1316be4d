/*
 * Shows a bike dashboard with a list of discovered VINs, a manual VIN entry panel, a connection
 * status chip and live telemetry text. Every value comes from an activity-scoped StarkViewModel,
 * observed with the view lifecycle so the observers detach when the view is destroyed. Connection
 * requests from a list row or from manual entry both go to the hosting StarkActivity's
 * requestConnect. Several observers also forward a snapshot of the latest values to the static
 * StarkActivity.mainActivityInstance through pushTelemetry and pushHeading. The binding is only
 * usable between onCreateView and onDestroyView.
 */
package com.quasarix.location

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.quasarix.location.databinding.FragmentStarkDashboardBinding

class StarkDashboardFragment : Fragment() {

    private var _binding: FragmentStarkDashboardBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared _binding, so only
     * view-lifetime callbacks may use it.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so other fragments of the same activity share this instance and its
     * LiveData values.
     */
    private val vm: StarkViewModel by activityViewModels()
    private var bikeAdapter: BikeListAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentStarkDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restore last-used VIN
        (activity as? StarkActivity)?.loadStarkPrefs()?.let { vm.mostRecentVin.postValue(it) }

        // Setup RecyclerView
        binding.rvBikeList.layoutManager = LinearLayoutManager(requireContext())

        // Setup button listeners
        binding.btnManualEntry.setOnClickListener { toggleManualEntry() }
        // Input is trimmed, and blank input is ignored with the panel left open. If the host is
        // not a StarkActivity, the listener returns before clearing the field or hiding the panel.
        binding.btnManualConnect.setOnClickListener {
            val vin = binding.etManualVin.text.toString().trim()
            if (vin.isNotBlank()) {
                val starkActivity = activity as? StarkActivity ?: return@setOnClickListener
                starkActivity.requestConnect(vin)
                binding.etManualVin.text.clear()
                hideManualEntry()
            }
        }

        observeViewModel()
    }

    private fun toggleManualEntry() {
        // Only VISIBLE counts as shown, so a container that is GONE or INVISIBLE gets opened.
        val isVisible = binding.llManualVinContainer.visibility == View.VISIBLE
        if (isVisible) {
            hideManualEntry()
        } else {
            binding.llManualVinContainer.visibility = View.VISIBLE
            binding.btnManualEntry.text = "- Hide Manual Entry"
            binding.etManualVin.requestFocus()
        }
    }

    private fun hideManualEntry() {
        binding.llManualVinContainer.visibility = View.GONE
        binding.btnManualEntry.text = "+ Enter VIN Manually"
    }

    private fun observeViewModel() {
        // Observe discovered bikes
        vm.discoveredBikes.observe(viewLifecycleOwner) { bikes ->
            updateBikeList(bikes)
        }

        // Observe scanning state
        vm.scanningState.observe(viewLifecycleOwner) { scanState ->
            updateScanStatus(scanState)
        }

        vm.state.observe(viewLifecycleOwner) { (state, msg) ->
            updateStatusChip(state, msg)
        }
        vm.pin.observe(viewLifecycleOwner) { pin ->
            binding.tvPin.text = if (pin.isNullOrBlank()) "PIN: —" else "PIN: $pin"
            binding.tvPin.visibility = if (pin.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        // Speed and SOC each have a second observer further down, and LiveData delivers every
        // update to both.
        vm.speed.observe(viewLifecycleOwner) { d ->
            binding.tvSpeed.text  = "%.1f km/h".format(d.speedKmh)
            binding.tvRpm.text    = "${d.motorRpm} RPM"
        }
        vm.batterySoc.observe(viewLifecycleOwner) { d ->
            binding.tvSoc.text    = "%.1f%%".format(d.soc)
            binding.tvSoh.text    = "SoH %.1f%%".format(d.soh)
            binding.tvDcBus.text  = "DC Bus ${d.dcBusRaw}"
        }
        vm.throttle.observe(viewLifecycleOwner) { d ->
            binding.tvThrottle.text = "Pos: ${d.position}  Iq: ${d.iqFb}  Id: ${d.idFb}"
        }
        vm.maps.observe(viewLifecycleOwner) { d ->
            binding.tvMap.text = "Map ${d.mapIndex}"
            pushTelemetryToPip()
        }
        // Range text is hidden every time the view is created, and nothing here shows it again.
        binding.tvRange.visibility = View.GONE
        // The %,d format groups digits by locale, so 12345 becomes "12,345 m". Ride time drops
        // seconds: 7384 s gives h = 2 and m = 184 / 60 = 3, so "2h 3m".
        vm.totals.observe(viewLifecycleOwner) { d ->
            binding.tvOdo.text      = "%,d m".format(d.odoM)
            val h = d.rideTimeS / 3600
            val m = (d.rideTimeS % 3600) / 60
            binding.tvRideTime.text = "${h}h ${m}m"
            pushTelemetryToPip()
            pushHeadingToPip()
        }
        // Also push on SOC/speed changes
        vm.batterySoc.observe(viewLifecycleOwner) { pushTelemetryToPip() }
        vm.speed.observe(viewLifecycleOwner) { pushTelemetryToPip() }
    }

    private fun updateBikeList(bikes: List<String>) {
        val mostRecent = vm.mostRecentVin.value
        // A new adapter is built on every emission, and it reads mostRecentVin at that moment. A
        // later change to the recent VIN only shows after the next bike list update.
        bikeAdapter = BikeListAdapter(
            bikes,
            mostRecent
        ) { selectedVin ->
            (activity as? StarkActivity)?.requestConnect(selectedVin)
        }
        binding.rvBikeList.adapter = bikeAdapter
    }

    private fun updateScanStatus(state: ScanState?) {
        // A null state leaves the previous status text in place.
        when (state) {
            ScanState.SCANNING -> {
                binding.tvScanStatus.text = "Scanning for bikes…"
            }
            ScanState.NO_DEVICES -> {
                binding.tvScanStatus.text = "No bikes found — tap Preview to continue"
            }
            ScanState.SELECTED -> {
                binding.tvScanStatus.text = "Bike selected"
            }
            null -> { }
        }
    }

    private fun updateStatusChip(state: StarkState, msg: String) {
        binding.chipStatus.text = state.name
        val ctx = requireContext()
        // The when has no else branch, so a new StarkState value must get a colour here before
        // this compiles.
        val color = when (state) {
            StarkState.RUNNING       -> ContextCompat.getColor(ctx, android.R.color.holo_green_dark)
            StarkState.CONNECTING,
            StarkState.CONNECTED,
            StarkState.DISCOVERING,
            StarkState.READY         -> ContextCompat.getColor(ctx, android.R.color.holo_orange_dark)
            StarkState.ERROR         -> ContextCompat.getColor(ctx, android.R.color.holo_red_dark)
            StarkState.DISCONNECTED  -> ContextCompat.getColor(ctx, android.R.color.darker_gray)
        }
        binding.chipStatus.chipBackgroundColor =
            ColorStateList.valueOf(color)
    }
    private fun pushTelemetryToPip() {
        // Missing values fall back to SOC 0, odometer 0, speed 0.0 and map -1. SOC is truncated,
        // so 87.9 is sent as 87. Charging is true only when statusBits is present and reports
        // charging.
        StarkActivity.mainActivityInstance?.pushTelemetry(
            vm.batterySoc.value?.soc?.toInt()   ?: 0,
            vm.totals.value?.odoM               ?: 0L,
            vm.speed.value?.speedKmh?.toDouble() ?: 0.0,
            vm.maps.value?.mapIndex             ?: -1,
            vm.statusBits.value?.isCharging == true
        )
    }
    private fun pushHeadingToPip() {
        val bearing = LocationWebSocketClient.latestBearing
        // Only bearings above zero are forwarded, so a bearing of exactly 0 is never pushed.
        if (bearing > 0)
            StarkActivity.mainActivityInstance?.pushHeading(bearing)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding drops view references while the fragment instance itself may stay
        // alive, for example on the back stack.
        _binding = null
    }
}
