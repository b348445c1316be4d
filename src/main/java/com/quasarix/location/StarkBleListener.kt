package com.quasarix.location

interface StarkBleListener {
    fun onStateChange(state: StarkState, msg: String?)
    fun onSpeedUpdate(d: SpeedData) {}
    fun onConfigRead(type: Int, data: ByteArray) {}
    fun onChargerUpdate(d: ChargerData) {}
    fun onBatterySocUpdate(d: BatterySocData) {}
    fun onMapsUpdate(d: MapsData) {}
    fun onBatteryTempsUpdate(d: BatteryTempData) {}
    fun onTotalsUpdate(d: TotalsData) {}
    fun onRacingUpdate(d: RacingData) {}
    fun onBatteryStatusUpdate(d: BatteryStatusData) {}
    fun onVcuVersionsUpdate(d: VcuVersionsData) {}
    fun onStatusBitsUpdate(d: StatusBitsData) {}
    fun onBatteryParamsUpdate(d: BatteryParamsData) {}
    fun onVcuInfoUpdate(d: VcuInfoData) {}
    fun onInverterInfoUpdate(d: InverterInfoData) {}
    fun onBatteryFwUpdate(d: BatteryFwData) {}
    fun onEstimationsUpdate(d: EstimationsData) {}
    fun onInverterSignalsUpdate(d: InverterSignalsData) {}
    fun onBatterySignalsUpdate(d: BatterySignalsData) {}
    fun onThrottleUpdate(d: ThrottleData) {}
    fun onImuUpdate(d: ImuData) {}
}
