package com.quasarix.location

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared state of the bike screen, owned by [StarkActivity] and read by its three tabs through
 * `activityViewModels()`.
 *
 * [StarkActivity] writes every field on the main thread: the scan fills [discoveredBikes] and
 * [scanningState], and its [StarkBleListener] copies each update of [StarkActivity.bleManager]
 * into the matching field. Fields stay null until their first update arrives.
 */
class StarkViewModel : ViewModel() {

    /** Advertised names (VINs) seen by the bike scan, in the order they were first seen. */
    val discoveredBikes = MutableLiveData<List<String>>(emptyList())
    /** The VIN last chosen on this phone, marked in the bike list; null when none was saved. */
    val mostRecentVin = MutableLiveData<String?>()
    val scanningState = MutableLiveData<ScanState>()
    /** Connection state with the manager's message (empty when it gave none). */
    val state = MutableLiveData<Pair<StarkState, String>>()
    /** Lock PIN as four digits when the lock config reports the PIN lock type, otherwise null. */
    val pin = MutableLiveData<String?>()

    // Telemetry, one field per StarkBleListener update.
    val speed = MutableLiveData<SpeedData>()
    val batterySoc = MutableLiveData<BatterySocData>()
    val throttle = MutableLiveData<ThrottleData>()
    val maps = MutableLiveData<MapsData>()
    val totals = MutableLiveData<TotalsData>()
    val statusBits = MutableLiveData<StatusBitsData>()
    val charger = MutableLiveData<ChargerData>()
    val batteryTemps = MutableLiveData<BatteryTempData>()
    val racing = MutableLiveData<RacingData>()
    val batteryStatus = MutableLiveData<BatteryStatusData>()
    val vcuVersions = MutableLiveData<VcuVersionsData>()
    val batteryParams = MutableLiveData<BatteryParamsData>()
    val vcuInfo = MutableLiveData<VcuInfoData>()
    val inverterInfo = MutableLiveData<InverterInfoData>()
    val batteryFw = MutableLiveData<BatteryFwData>()
    val estimations = MutableLiveData<EstimationsData>()
    val inverterSignals = MutableLiveData<InverterSignalsData>()
    val batterySignals = MutableLiveData<BatterySignalsData>()
    val imu = MutableLiveData<ImuData>()

    // Config replies, the payload after the type byte, one field per config type; the layouts are
    // in StarkParser's table (CONFIG_MAP, CONFIG_LOCK, CONFIG_CHARGER).
    val mapConfig = MutableLiveData<ByteArray>()
    val lockConfig = MutableLiveData<ByteArray>()
    val chargerConfig = MutableLiveData<ByteArray>()
}
