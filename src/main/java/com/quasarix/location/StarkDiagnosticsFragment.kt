/*
 * Binds the activity's shared StarkViewModel to one TextView per update. Status bits, battery
 * temps and battery faults use their own formats, and every other field goes through show.
 * Observers are tied to viewLifecycleOwner, so they stop with the view while the view model keeps
 * the last values. A recreated view receives each stored value again when it observes.
 */
package com.quasarix.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import com.quasarix.location.databinding.FragmentStarkDiagnosticsBinding

/**
 * Diagnostics tab: one line per decoded update, "Label: field=value, …", refreshed whenever the
 * view model receives a new value. Status bit fields are shown in hex.
 */
class StarkDiagnosticsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, and binding throws outside that span.
     */
    private var _binding: FragmentStarkDiagnosticsBinding? = null
    private val binding get() = _binding!!
    /**
     * The producer supplies the activity's default factory, so this is the same instance the
     * activity and its other tabs use.
     */
    private val vm: StarkViewModel by activityViewModels(
        factoryProducer = ActivityViewModelFactoryProducer(this)
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStarkDiagnosticsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        vm.statusBits.observe(viewLifecycleOwner) { d ->
            binding.tvMiscBits.text = "Misc bits: 0x%04X".format(d.miscBits)
            binding.tvIndicatorBits.text = "Indicator bits: 0x%04X".format(d.indicatorBits)
            binding.tvAlertBits.text = "Alert bits: 0x%04X".format(d.alertBits)
            binding.tvFaultBits.text = "Fault bits: 0x%04X".format(d.faultBits)
            binding.tvFirmwareUpdate.text = "Firmware update: " + if (d.updateAvailable) "available" else "none"
        }
        vm.batteryTemps.observe(viewLifecycleOwner) { d ->
            binding.tvBattTemps.text =
                "Battery temps: ${d.temperatures.joinToString()} (valid=${d.valid}, used=${d.used})"
        }
        vm.batteryStatus.observe(viewLifecycleOwner) { d ->
            binding.tvBattFaults.text = "Battery faults: pos=0x%04X, neg=0x%04X".format(d.faultBitsPos, d.faultBitsNeg)
        }
        show(vm.batterySoc, binding.tvBattSoc, "Battery SOC")
        show(vm.batteryParams, binding.tvBattParams, "Battery params")
        show(vm.batteryFw, binding.tvBattFw, "Battery firmware")
        show(vm.batterySignals, binding.tvBmsSignals, "BMS signals")
        show(vm.charger, binding.tvCharger, "Charger")
        show(vm.imu, binding.tvImu, "IMU")
        show(vm.throttle, binding.tvLiveThrottle, "Throttle")
        show(vm.inverterInfo, binding.tvInvInfo, "Inverter info")
        show(vm.inverterSignals, binding.tvInvSignals, "Inverter signals")
        show(vm.racing, binding.tvRacing, "Racing")
        show(vm.totals, binding.tvTotals, "Totals")
        show(vm.vcuInfo, binding.tvVcuInfo, "VCU info")
        show(vm.vcuVersions, binding.tvVcuVersions, "VCU versions")
    }

    /**
     * Shows each value of [data] in [tv] as "[label]: " and the data class's fields, for example
     * "IMU: accelX=1, accelY=2, …".
     */
    private fun <T : Any> show(data: LiveData<T>, tv: TextView, label: String) {
        // This relies on the data-class form Name(a=1, b=2), where cutting after the first '(' and
        // one trailing ')' leaves "a=1, b=2". A nested entry keeps its own brackets, e.g.
        // "pos=BmsSignalEntry(dcBus=…), …".
        data.observe(viewLifecycleOwner) { d ->
            tv.text = "$label: " + d.toString().substringAfter('(').removeSuffix(")")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view while the fragment itself lives on.
        _binding = null
    }
}
