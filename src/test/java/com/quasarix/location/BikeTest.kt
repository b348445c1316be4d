/*
 * Tests the bike screen's Dashboard, Config and Diagnostics tabs, and the main screen's link to
 * the bike, against BikeStandIn instances. The BLE manager is a single object held by
 * StarkActivity and shared by every screen and test. Its connection, listener and related globals
 * must therefore be reset in tearDown. Time on the main looper only moves when run() advances it,
 * so each connect, notify or drop is followed by run() before its effects are checked. Helpers
 * open the screens, locate tab views and read or set widgets by id.
 */
package com.quasarix.location

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.quasarix.stubs.*
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bike screen and the BLE manager against the bike stand-in (jobs 8, 18–21). */
@RunWith(RobolectricTestRunner::class)
class BikeTest {
    /**
     * Read through StarkActivity's class, so the same manager outlives each test. That is why
     * tearDown closes it.
     */
    private val ble = StarkActivity.bleManager
    /**
     * A getter, so each access uses the application of the test that is currently running.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0)

    @Before fun setUp() {
        // Installs the keystore stub and makes Bluetooth usable: scan and connect are granted and
        // the adapter is switched on.
        AndroidKeyStoreStub.install()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    @After fun tearDown() {
        // Closes any connection and clears the listener so the next test starts disconnected with
        // no screen attached.
        ble.close()
        ble.listener = null
        StarkActivity.mainActivityInstance = null
        // latestBearing is global and job8 sets it, so it is reset to zero here.
        LocationWebSocketClient.latestBearing = 0
    }

    /** Runs the main looper's work due within [ms] (discovery 600 ms, subscription 150 ms, reconnect 500 ms). */
    private fun run(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun openBikeScreen() = Robolectric.buildActivity(StarkActivity::class.java).setup().get()
    /**
     * Needs the tab's fragment to be attached already, which setup() ensures. first() throws if no
     * fragment of type F exists.
     */
    private inline fun <reified F : Fragment> StarkActivity.tab(): View =
        supportFragmentManager.fragments.first { it is F }.requireView()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); run(0) }
    private fun View.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun View.spinner(id: Int) = findViewById<Spinner>(id)
    private fun View.slider(id: Int) = findViewById<Slider>(id)

    /** Opens the bike screen with [bike] advertising and taps it in the scan list. */
    private fun connectFromScreen(bike: BikeStandIn): StarkActivity {
        bike.advertise()
        val screen = openBikeScreen()
        // Row 0 is the only advertising bike.
        screen.tab<StarkDashboardFragment>().findViewById<RecyclerView>(R.id.rvBikeList).getChildAt(0).performClick()
        run()
        assertEquals(StarkState.RUNNING, ble.state)
        return screen
    }

    /** Starts the main screen with [bike] saved as `stark_vin`; it connects by itself. */
    private fun autoConnectFromMain(bike: BikeStandIn): MainActivity {
        bike.advertise()
        // commit() writes synchronously, so the main screen finds the VIN during creation.
        prefs.edit().putString("stark_vin", bike.vin).commit()
        val main = openMain()
        run()
        assertEquals(StarkState.RUNNING, ble.state)
        return main
    }

    @Test
    fun job18_scanListTapAndTypedVinConnect_dashboardShowsValues() {
        openMain()
        val a = BikeStandIn("VINA0000000000001").apply { firmware = "1.4.0"; advertise() }
        val b = BikeStandIn("VINB0000000000002", "02:00:00:00:00:02").apply { advertise() }
        val screen = openBikeScreen()
        val dash = screen.tab<StarkDashboardFragment>()
        val list = dash.findViewById<RecyclerView>(R.id.rvBikeList)
        // The scan list shows the bikes by VIN, in the order they were advertised.
        assertEquals(listOf(a.vin, b.vin), (0 until list.childCount).map { list.getChildAt(it).text(R.id.tvBikeName) })

        list.getChildAt(0).performClick()
        run()
        // Tapping a row opens exactly one GATT connection, to that bike.
        assertEquals(a.gatt, shadowOf(a.device).bluetoothGatts.single())
        a.notify(UUID_CHAR_SPEED, speedFrame(42.5f, 3100))
        a.notify(UUID_CHAR_BATT_SOC, socFrame(80f, 97.5f, 512))
        a.notify(UUID_CHAR_THROTTLE, throttleFrame(300, -5, 7))
        a.notify(UUID_CHAR_MAPS, mapsFrame(2))
        a.notify(UUID_CHAR_TOTALS, totalsFrame(12345, 900, 60, 3720))
        // Notifications are handled through posted work, so the looper must run before the views
        // are read.
        run(0)
        // The ride time of 3720 s shows as 1h 2m, and the odometer uses a thousands separator.
        assertEquals(
            listOf("RUNNING", "PIN: 1234", "42.5 km/h", "3100 RPM", "80.0%", "SoH 97.5%", "DC Bus 512",
                "Pos: 300  Iq: -5  Id: 7", "Map 2", "12,345 m", "1h 2m"),
            listOf(R.id.chipStatus, R.id.tvPin, R.id.tvSpeed, R.id.tvRpm, R.id.tvSoc, R.id.tvSoh, R.id.tvDcBus,
                R.id.tvThrottle, R.id.tvMap, R.id.tvOdo, R.id.tvRideTime).map { dash.text(it) })

        // Switching bikes by typing a VIN connects to b. The VIN is stored both as the saved bike
        // and as the most recent one.
        dash.click(R.id.btnManualEntry)
        dash.type(R.id.etManualVin, b.vin)
        dash.click(R.id.btnManualConnect)
        run()
        assertEquals(StarkState.RUNNING, ble.state)
        assertEquals(b.gatt, shadowOf(b.device).bluetoothGatts.single())
        assertEquals(b.vin, prefs.getString("stark_vin", null))
        assertEquals(b.vin, prefs.getString("stark_most_recent_vin", null))
    }

    @Test
    fun job19_autoConnect_subscriptionsByFirmware_reconnectOnlyAfterDrop() {
        val bike = BikeStandIn("VIN0000000000019").apply { firmware = "1.4.0" }
        autoConnectFromMain(bike)
        // Characteristics subscribed on every firmware.
        val always = listOf(UUID_CHAR_STATUS, UUID_CHAR_SPEED, UUID_CHAR_TOTALS, UUID_CHAR_BATT_SOC,
            UUID_CHAR_BATT_TEMPS, UUID_CHAR_BATT_STATUS, UUID_CHAR_CHARGER, UUID_CHAR_VCU_INFO,
            UUID_CHAR_INV_INFO, UUID_CHAR_INV_SIGS, UUID_CHAR_VCU_CONFIG)
        // On firmware 1.4.0, five more characteristics are subscribed separately, after the common
        // ones and in this order.
        assertEquals(always + listOf(UUID_CHAR_THROTTLE, UUID_CHAR_IMU, UUID_CHAR_MAPS, UUID_CHAR_ESTIMATIONS,
            UUID_CHAR_RACING), bike.subscribed)

        // The bike drops the link and comes back with newer firmware: the manager reconnects.
        val dash = openBikeScreen().tab<StarkDashboardFragment>()
        // This check runs before the drop, so the PIN comes from the read made when the screen
        // opened.
        assertEquals("PIN: 1234", dash.text(R.id.tvPin))   // the screen, opened on a running bike, reads its lock settings
        bike.firmware = "1.5.0"
        bike.dropLink()
        // A dropped link changes the state at once. The reconnect waits for run().
        assertEquals(StarkState.DISCONNECTED, ble.state)
        run()
        assertEquals(StarkState.RUNNING, ble.state)
        // On 1.5.0, the single LIVE_TLV subscription replaces the five separate ones.
        assertEquals(always + UUID_CHAR_LIVE_TLV, bike.subscribed)
        // Each tag is paired with the frame it carries, and all the frames arrive in one
        // notification.
        bike.sendTlv(1 to speedFrame(30f, 2000), 4 to mapsFrame(3), 5 to totalsFrame(5000, 0, 0, 0))
        run(0)
        assertEquals(listOf("30.0 km/h", "Map 3", "5,000 m"), listOf(R.id.tvSpeed, R.id.tvMap, R.id.tvOdo).map { dash.text(it) })

        // Disconnect: no reconnect.
        ble.disconnect()
        run()
        assertEquals(StarkState.DISCONNECTED, ble.state)
        // Two GATTs were opened: the first connect and the reconnect after the drop. A disconnect
        // the user asks for opens no third one.
        assertEquals(2, shadowOf(bike.device).bluetoothGatts.size)
    }

    @Test
    fun job20_configReadWriteRoundTrips() {
        val bike = BikeStandIn("VIN0000000000020")
        // The lock entry is kept so it can be restored later in the test.
        val lock = bike.config.remove(BikeStandIn.LOCK)!!   // at first the bike reports no lock settings
        val screen = connectFromScreen(bike)
        val cfg = screen.tab<StarkConfigFragment>()

        cfg.click(R.id.btnMapRead)
        // Read fills the map spinners and sliders from the bike's MAP record.
        assertEquals(listOf(2, 1), listOf(R.id.spinnerMapIndex, R.id.spinnerMapCurve).map { cfg.spinner(it).selectedItemPosition })
        assertEquals("Map 2", cfg.spinner(R.id.spinnerMapIndex).selectedItem)   // as the Dashboard names index 2
        assertEquals(listOf(80f, 30f), listOf(R.id.sliderTorque, R.id.sliderRegen).map { cfg.slider(it).value })
        // Only the index and the torque are changed. The written record must keep the other values
        // as they were read.
        cfg.spinner(R.id.spinnerMapIndex).setSelection(3)
        cfg.slider(R.id.sliderTorque).value = 90f
        cfg.click(R.id.btnMapWrite)
        assertArrayEquals(byteArrayOf(3, 1, 90, 30), bike.config[BikeStandIn.MAP])

        // Without a lock reply the Write cannot keep the bike's PIN, so it writes nothing.
        cfg.type(R.id.etLockTimeout, "120")
        cfg.click(R.id.btnLockWrite)
        // No lock record reaches the bike.
        assertNull(bike.config[BikeStandIn.LOCK])
        bike.config[BikeStandIn.LOCK] = lock
        cfg.click(R.id.btnLockRead)
        assertTrue(cfg.findViewById<CompoundButton>(R.id.switchLock).isChecked)
        assertEquals(1, cfg.spinner(R.id.spinnerLockType).selectedItemPosition)
        assertEquals("60", cfg.text(R.id.etLockTimeout))
        // The Dashboard tab shows the PIN from the Config tab's read.
        assertEquals("PIN: 1234", screen.tab<StarkDashboardFragment>().text(R.id.tvPin))
        cfg.type(R.id.etLockTimeout, "120")
        cfg.click(R.id.btnLockWrite)
        // Save is a separate step from Write. Only the record that was saved appears in savedLock.
        cfg.click(R.id.btnLockSave)
        assertArrayEquals(byteArrayOf(1, 1, 120, 0, 0xD2.toByte(), 0x04), bike.savedLock)

        cfg.click(R.id.btnChargerRead)
        assertEquals(listOf("12.5", "2000", "90"),
            listOf(R.id.etChargeCurrent, R.id.etChargePower, R.id.etChargeMaxSoc).map { cfg.text(it) })
        cfg.findViewById<EditText>(R.id.etChargeCurrent).apply {   // typed on the keyboard, decimal point included
            setText("")
            // Typing through key events goes through the field's own input handling, which setText
            // would skip.
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("8.5".toCharArray()).forEach { dispatchKeyEvent(it) }
        }
        cfg.type(R.id.etChargeMaxSoc, "80")
        cfg.click(R.id.btnChargerWrite)
        // The bike's CHARGER record must hold exactly these bytes after the write.
        assertArrayEquals(byteArrayOf(85, 0, 0xD0.toByte(), 0x07, 80), bike.config[BikeStandIn.CHARGER])
    }

    @Test
    fun job21_diagnosticsShowEveryUpdate() {
        val bike = BikeStandIn("VIN0000000000021").apply { firmware = "1.4.0" }
        // Firmware 1.4.0 gives separate IMU, throttle and racing characteristics for the
        // notifications below.
        val diag = connectFromScreen(bike).tab<StarkDiagnosticsFragment>()
        // The final true flag is what shows "available" in the firmware-update line.
        bike.notify(UUID_CHAR_STATUS, statusFrame(0x10, 0x08, 0x20, 0x02, 0, true))
        bike.notify(UUID_CHAR_BATT_SOC, socFrame(80f, 97.5f, 512))
        bike.notify(UUID_CHAR_BATT_TEMPS, battTempsFrame(intArrayOf(25, 27, -3), 3, 2))
        bike.notify(UUID_CHAR_BATT_STATUS, battStatusFrame(1, 2))
        bike.notify(UUID_CHAR_CHARGER, chargerFrame(10f, 9.5f, 4150, 16, 3000, 90, 84, 83, 3, true))
        bike.notify(UUID_CHAR_IMU, imuFrame(1, -2, 3, 4, 5, -6))
        bike.notify(UUID_CHAR_THROTTLE, throttleFrame(300, -5, 7))
        bike.notify(UUID_CHAR_INV_INFO, invInfoFrame(4, 5, 40, 0, "L2.1", "G1.0", 3))
        bike.notify(UUID_CHAR_INV_SIGS, invSigsFrame(480, 1, 2, 3, 4, 5, -6))
        bike.notify(UUID_CHAR_RACING, racingFrame(1, 2, 3, 4, 1700000000))
        bike.notify(UUID_CHAR_TOTALS, totalsFrame(12345, 900, 60, 3720))
        bike.notify(UUID_CHAR_VCU_INFO, vcuInfoFrame(1, 2, 3, 4, 5))
        // All the notifications are handled in one pass of the looper.
        run(0)
        // The versions line comes from no notification above. Its picVersion equals the firmware
        // given to the bike.
        val expected = mapOf(
            R.id.tvMiscBits to "Misc bits: 0x0010", R.id.tvIndicatorBits to "Indicator bits: 0x0008",
            R.id.tvAlertBits to "Alert bits: 0x0020", R.id.tvFaultBits to "Fault bits: 0x0002",
            R.id.tvFirmwareUpdate to "Firmware update: available",
            R.id.tvBattSoc to "Battery SOC: soc=80.0, soh=97.5, dcBusRaw=512",
            R.id.tvBattTemps to "Battery temps: 25, 27, -3 (valid=3, used=2)",
            R.id.tvBattFaults to "Battery faults: pos=0x0001, neg=0x0002",
            R.id.tvCharger to "Charger: reqCurrentA=10.0, reportedCurrentA=9.5, cellChargeVoltage=4150, maxChargeCurrent=16, " +
                "maxChargePower=3000, maxChargeSoc=90, reqVoltage=84, reportedVoltage=83, chargerStatus=3, enabled=true",
            R.id.tvImu to "IMU: accelX=1, accelY=-2, accelZ=3, gyroX=4, gyroY=5, gyroZ=-6",
            R.id.tvLiveThrottle to "Throttle: position=300, iqFb=-5, idFb=7",
            R.id.tvInvInfo to "Inverter info: faults=4, status=5, humidity=40, mccData1Bad=0, logicFw=L2.1, gateFw=G1.0, hwVer=3",
            R.id.tvInvSignals to "Inverter signals: dcBus=480, iqRef=1, idRef=2, iq=3, id=4, vq=5, vd=-6",
            R.id.tvRacing to "Racing: mode=1, curve=2, throttleMultiplier=3, category=4, expireTimestamp=1700000000",
            R.id.tvTotals to "Totals: odoM=12345, whTotal=900, airtimeS=60, rideTimeS=3720",
            R.id.tvVcuInfo to "VCU info: field1=1, field2=2, field3=3, field4=4, field5=5",
            R.id.tvVcuVersions to "VCU versions: picVersion=1.4.0, topVersion=top-1, bottomVersion=bottom-1, fwfsVersion=fwfs-1, serialNumber=4711")
        // Comparing whole lists shows every mismatched line in a single failure.
        assertEquals(expected.values.toList(), expected.keys.map { diag.text(it) })
    }

    @Test
    fun job8_bikeTelemetryAndHeadingReachMap_bikeButtonFollowsState() {
        val bike = BikeStandIn("VIN0000000000008")
        val main = autoConnectFromMain(bike)
        // The shadow records the last script evaluated in the map.
        val web = shadowOf(main.findViewById<WebView>(R.id.mapWebView))
        val bikeButton = main.findViewById<ImageView>(R.id.btnBike)
        fun colour(hex: String) = PorterDuffColorFilter(Color.parseColor(hex), PorterDuff.Mode.SRC_ATOP)
        // The bike button turns green once the auto-connect reaches RUNNING.
        assertEquals(colour("#4CAF50"), bikeButton.colorFilter)

        bike.notify(UUID_CHAR_BATT_SOC, socFrame(76f, 99f, 500))
        bike.notify(UUID_CHAR_TOTALS, totalsFrame(2000, 0, 0, 0))
        run(0)
        // The script is passed as the failure message, so a mismatch prints what was actually
        // sent.
        assertTrue(web.lastEvaluatedJavascript,
            web.lastEvaluatedJavascript.contains("updateYourTelemetry({\"type\":\"ownTelemetry\",\"battery\":76,\"odometer\":2000,"))

        // With the bike screen open, each odometer update also sends the last bearing.
        openBikeScreen()
        // Set after the bike screen opens. The next odometer update carries this bearing to the
        // map.
        LocationWebSocketClient.latestBearing = 135
        bike.notify(UUID_CHAR_TOTALS, totalsFrame(2100, 0, 0, 0))
        run(0)
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("updateYourHeading(135)"))

        ble.disconnect()
        run(0)
        // After disconnecting, the button returns to grey.
        assertEquals(colour("#333333"), bikeButton.colorFilter)
    }
}
