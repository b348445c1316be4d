package com.quasarix.location

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class StarkBleManagerStartAutoConnectScanCbClosure(
    private val vin:     String,
    private val scanner: BluetoothLeScanner,
    private val manager: StarkBleManager,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val name = result.device.name ?: return
        if (name.equals(vin, ignoreCase = true)) {
            scanner.stopScan(this)
            val ctx = manager.lastContext ?: return
            manager.connect(ctx, result.device)
        }
    }
}
