package com.quasarix.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.quasarix.location.databinding.FragmentStarkConfigBinding
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Config tab: reads and writes the bike's map, lock and charger settings.
 *
 * Read sends `readConfig(type)`, Write sends `writeConfig(type, payload)` with the payload built
 * from the fields (layouts in StarkParser's table); the bike's replies reach the view model
 * through [StarkActivity]'s listener and fill the fields. A spinner's position is the value sent
 * (map index, curve index, lock type 0=auto, 1=PIN, 2=app). The lock write has no PIN field on
 * this tab, so it sends back the PIN of the last lock reply, and writes nothing before one. The
 * charge current is shown and typed in amps with one decimal and sent in tenths of an amp.
 */
class StarkConfigFragment : Fragment() {

    private var _binding: FragmentStarkConfigBinding? = null
    private val binding get() = _binding!!
    private val vm: StarkViewModel by activityViewModels()
    private val ble get() = StarkActivity.bleManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStarkConfigBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fillSpinner(binding.spinnerMapIndex, R.array.map_indices)
        fillSpinner(binding.spinnerMapCurve, R.array.curve_indices)
        fillSpinner(binding.spinnerLockType, R.array.lock_types)
        for (slider in listOf(binding.sliderTorque, binding.sliderRegen)) {
            slider.valueFrom = 0f
            slider.valueTo = 100f
            slider.stepSize = 1f
        }

        // ── Map ───────────────────────────────────────────────────────────────
        binding.btnMapRead.setOnClickListener { ble.readConfig(StarkParser.CONFIG_MAP) }
        binding.btnMapWrite.setOnClickListener {
            ble.writeConfig(StarkParser.CONFIG_MAP, byteArrayOf(
                binding.spinnerMapIndex.selectedItemPosition.toByte(),
                binding.spinnerMapCurve.selectedItemPosition.toByte(),
                binding.sliderTorque.value.toInt().toByte(),
                binding.sliderRegen.value.toInt().toByte()
            ))
        }

        // ── Lock ──────────────────────────────────────────────────────────────
        binding.btnLockRead.setOnClickListener { ble.readConfig(StarkParser.CONFIG_LOCK) }
        binding.btnLockWrite.setOnClickListener {
            val timeout = binding.etLockTimeout.text.toString().trim().toIntOrNull()
                ?: return@setOnClickListener invalid()
            val pin = vm.lockConfig.value?.takeIf { it.size >= 6 }?.let { u16(it, 4) }
                ?: return@setOnClickListener Toast.makeText(requireContext(), "Read the lock settings first", Toast.LENGTH_SHORT).show()
            ble.writeConfig(StarkParser.CONFIG_LOCK,
                byteArrayOf(
                    (if (binding.switchLock.isChecked) 1 else 0).toByte(),
                    binding.spinnerLockType.selectedItemPosition.toByte()
                ) + le16(timeout) + le16(pin)
            )
        }
        binding.btnLockSave.setOnClickListener { ble.writeConfig(StarkParser.CONFIG_LOCK_SAVE, ByteArray(0)) }

        // ── Charger ───────────────────────────────────────────────────────────
        binding.btnChargerRead.setOnClickListener { ble.readConfig(StarkParser.CONFIG_CHARGER) }
        binding.btnChargerWrite.setOnClickListener {
            val currentA = binding.etChargeCurrent.text.toString().trim().toDoubleOrNull()
            val powerW = binding.etChargePower.text.toString().trim().toIntOrNull()
            val maxSoc = binding.etChargeMaxSoc.text.toString().trim().toIntOrNull()
            if (currentA == null || powerW == null || maxSoc == null) return@setOnClickListener invalid()
            ble.writeConfig(StarkParser.CONFIG_CHARGER,
                le16((currentA * 10).roundToInt()) + le16(powerW) + byteArrayOf(maxSoc.toByte())
            )
        }

        // ── Replies ───────────────────────────────────────────────────────────
        vm.mapConfig.observe(viewLifecycleOwner) { d ->
            if (d.size < 4) return@observe
            select(binding.spinnerMapIndex, d[0].toInt() and 0xFF)
            select(binding.spinnerMapCurve, d[1].toInt() and 0xFF)
            binding.sliderTorque.value = (d[2].toInt() and 0xFF).coerceIn(0, 100).toFloat()
            binding.sliderRegen.value = (d[3].toInt() and 0xFF).coerceIn(0, 100).toFloat()
        }
        vm.lockConfig.observe(viewLifecycleOwner) { d ->
            if (d.size < 4) return@observe
            binding.switchLock.isChecked = d[0].toInt() != 0
            select(binding.spinnerLockType, d[1].toInt() and 0xFF)
            binding.etLockTimeout.setText(u16(d, 2).toString())
        }
        vm.chargerConfig.observe(viewLifecycleOwner) { d ->
            if (d.size < 5) return@observe
            binding.etChargeCurrent.setText(String.format(Locale.US, "%.1f", u16(d, 0) / 10.0))
            binding.etChargePower.setText(u16(d, 2).toString())
            binding.etChargeMaxSoc.setText((d[4].toInt() and 0xFF).toString())
        }
    }

    private fun fillSpinner(spinner: Spinner, arrayRes: Int) {
        spinner.adapter = ArrayAdapter.createFromResource(
            requireContext(), arrayRes, android.R.layout.simple_spinner_item
        ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }

    /** Selects [position] when the spinner has it; a value the list does not hold is left out. */
    private fun select(spinner: Spinner, position: Int) {
        if (position < spinner.count) spinner.setSelection(position)
    }

    private fun invalid() {
        Toast.makeText(requireContext(), "Enter a number in every field", Toast.LENGTH_SHORT).show()
    }

    private fun u16(d: ByteArray, i: Int): Int = (d[i].toInt() and 0xFF) or ((d[i + 1].toInt() and 0xFF) shl 8)

    private fun le16(v: Int): ByteArray = byteArrayOf(v.toByte(), (v shr 8).toByte())

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
