/*
 * Hosts a map web page in a WebView and feeds it the rider's live bike telemetry and heading,
 * caching the latest values so a page that loads later gets them replayed in onPageFinished. The
 * bottom navigation switches between the tracking page and the coach page. Actions aimed at the
 * coach page are queued in pending fields, the tab is switched, and the queued action runs once
 * that page finishes loading. The activity starts and binds LocationService, keeps a
 * LocationWebSocketClient for group sharing, and shows both states through badge and button tints.
 * It also saves and uploads finished rides, asks before keeping short ones, and handles the
 * dashboard lock, picture-in-picture mode and an update check.
 */
package com.quasarix.location

import android.Manifest
import android.app.DownloadManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.util.Rational
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any page is loaded; the push methods only touch it after
     * mapUrlLoaded becomes true, which happens after assignment.
     */
    lateinit var mapWebView: WebView
    /**
     * Created in onCreate and handed to rideUploader, so the uploader and the ride-finished
     * callback share the same repository instance.
     */
    lateinit var rideRepository: RideRepository
    lateinit var cognitoAuth: CognitoAuthManager
    lateinit var rideUploader: RideUploader
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var btnDashboardLock: ImageView
    /**
     * Nullable rather than lateinit so updateMyRidesDot can return quietly when the view is
     * absent.
     */
    private var imgStartStopRide: ImageView? = null
    private var myRidesRecordingDot: View? = null
    private lateinit var btnTrackingSettings: ImageView
    private lateinit var btnRacingSettings: ImageView
    private lateinit var btnStartStopRide: FrameLayout
    private lateinit var btnBike: ImageView
    private lateinit var lockOverlay: View
    private lateinit var lockIcon: ImageView
    /**
     * Used only by checkForUpdate for its one background request.
     */
    private val httpClient = OkHttpClient()

    private lateinit var fallbackNavBar: LinearLayout

    /**
     * Read by the overlay touch listener on every touch; while true, the overlay swallows input
     * meant for the map.
     */
    private var isLocked = false
    private var locationService: LocationService? = null
    /**
     * Can be true before locationService is set, because a successful bindService call sets it
     * while the service object arrives later in onServiceConnected.
     */
    private var serviceBound = false
    /**
     * Created lazily by loadMap, replaced by startTrackingFromSheet and cleared by
     * stopTrackingFromSheet, so at most one client is kept at a time.
     */
    private var locationWebSocketClient: LocationWebSocketClient? = null
    /**
     * Pending coach-page actions set by panToTrack and editGate; onPageFinished runs each one once
     * and then nulls it.
     */
    private var pendingTrackPan: TrackDefinition? = null
    private var pendingGateEdit: String? = null
    /**
     * Latest telemetry and heading, kept so onPageFinished can replay them into a freshly loaded
     * page.
     */
    private var lastTelemetryJson: String? = null
    private var lastHeading: Int? = null
    private var lastTelemetrySnapshot: TelemetrySnapshot? = null
    /**
     * Stays false until loadMap or loadCoachMap runs; until then telemetry and heading are only
     * cached. Nothing resets it to false.
     */
    private var mapUrlLoaded = false

    /**
     * Routes bike telemetry and heading from StarkActivity.bleManager into the map; installed in
     * onCreate and removed in onDestroy.
     */
    private val starkTelemetryCallback = object : StarkTelemetryCallback {
        override fun onTelemetry(battery: Int, odoM: Long, speedKmh: Double) {
            pushTelemetry(battery, odoM, speedKmh)
        }
        override fun onHeading(bearing: Int) {
            pushHeading(bearing)
        }
    }

    /**
     * Builds the JSON by string concatenation. Gear is added only when mapIndex is 0 or more, and
     * charging only when it is true. For example, battery 80, odometer 12345, speed 42.5, mapIndex
     * 2 and not charging gives
     * {"type":"ownTelemetry","battery":80,"odometer":12345,"speed":42.5,"gear":2,"timestamp":…}.
     */
    fun pushTelemetry(battery: Int, odometer: Long, speed: Double, mapIndex: Int = -1, charging: Boolean = false) {
        val gearField = if (mapIndex >= 0) ",\"gear\":$mapIndex" else ""
        val chargingField = if (charging) ",\"charging\":true" else ""
        val json = "{\"type\":\"ownTelemetry\",\"battery\":$battery,\"odometer\":$odometer,\"speed\":$speed$gearField$chargingField,\"timestamp\":${System.currentTimeMillis()}}"
        lastTelemetryJson = json
        lastTelemetrySnapshot = TelemetrySnapshot(battery, speed, odometer)
        // The cache is written before this check, so values that arrive before any page is loaded
        // are still replayed later.
        if (!mapUrlLoaded) return
        // The guard makes a page without updateYourTelemetry ignore the call instead of throwing a
        // script error.
        mapWebView.evaluateJavascript("if(window.updateYourTelemetry) window.updateYourTelemetry($json)", null)
    }

    fun pushHeading(bearing: Int) {
        lastHeading = bearing
        if (!mapUrlLoaded) return
        mapWebView.evaluateJavascript("if(window.updateYourHeading) window.updateYourHeading($bearing)", null)
    }

    /**
     * Returns the cached snapshot even when no page has loaded yet, and null only before the first
     * telemetry arrives.
     */
    fun lastKnownTelemetry(): TelemetrySnapshot? = lastTelemetrySnapshot

    /**
     * When the service connects, heading updates from it are routed into pushHeading, with the
     * bearing converted by toInt, and the tracking badge turns green.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            locationService = (binder as? LocationService.LocalBinder)?.getService()
            locationService?.setOnHeadingUpdate { bearing -> pushHeading(bearing.toInt()) }
            serviceBound = true
            updateTrackingBadge(true)
        }
        // The framework calls this only when the connection is lost unexpectedly, not on
        // unbindService, which is why stopTrackingFromSheet clears the same state by hand.
        override fun onServiceDisconnected(name: ComponentName?) {
            locationService?.setOnHeadingUpdate(null)
            locationService = null
            serviceBound = false
            updateTrackingBadge(false)
        }
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. Either fine or coarse permission is enough. On success
     * autoStartTracking runs again; on refusal only a toast is shown and nothing retries.
     */
    private val locationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val fine = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarse = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            if (!fine && !coarse) {
                Toast.makeText(this, "Location permission required for tracking.", Toast.LENGTH_LONG).show()
            } else {
                autoStartTracking()
            }
        }

    private val ntfyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the topic extra is ignored. The stored topic is removed again in
            // stopTrackingFromSheet.
            val topic = intent.getStringExtra("ntfy_topic") ?: return
            getSharedPreferences("quasarix_prefs", Context.MODE_PRIVATE).edit()
                .putString("ntfy_topic", topic).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The static instance and the telemetry callback are set first, so StarkActivity can reach
        // this activity as soon as it is created.
        StarkActivity.mainActivityInstance = this
        StarkActivity.bleManager.telemetryCallback = starkTelemetryCallback
        setContentView(R.layout.activity_main)

        // The recorder is initialised with filesDir before the repository and uploader that
        // consume its output.
        RideRecorder.init(filesDir)
        rideRepository = RideRepository(this)
        cognitoAuth = CognitoAuthManager(this)
        rideUploader = RideUploader(this, rideRepository, cognitoAuth)
        // Rides are split by whole minutes using integer division. A 270000 ms ride gives
        // durationMin 4, so the user is asked with "4 min 30 sec"; a 300000 ms ride gives 5 and is
        // saved and uploaded at once.
        RideRecorder.onRideFinished = { rideId, gzipFile, sampleCount ->
            val startMs = RideRecorder.rideStartMs
            val endMs = System.currentTimeMillis()
            val durationMs = endMs - startMs
            val durationMin = durationMs / 60000L
            if (durationMin < 5) {
                // The dialog is built on the UI thread through runOnUiThread. It cannot be
                // cancelled, so the user must choose; Discard deletes the gzip file without
                // inserting a ride.
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setTitle("Short ride")
                        .setMessage("This ride was only ${durationMin} min ${(durationMs % 60000) / 1000} sec. Save it?")
                        .setPositiveButton("Save") { _, _ ->
                            rideRepository.insertRide(rideId, startMs, endMs, gzipFile, sampleCount)
                            rideUploader.upload(rideId, gzipFile)
                        }
                        .setNegativeButton("Discard") { _, _ ->
                            gzipFile.delete()
                        }
                        .setCancelable(false)
                        .show()
                }
            } else {
                rideRepository.insertRide(rideId, startMs, endMs, gzipFile, sampleCount)
                rideUploader.upload(rideId, gzipFile)
            }
        }
        // Retries any uploads still pending, once for each activity creation.
        rideUploader.uploadPending()
        mapWebView = findViewById(R.id.mapWebView)
        bottomNav = findViewById(R.id.bottomNav)
        btnDashboardLock = findViewById(R.id.btnDashboardLock)
        btnStartStopRide = findViewById(R.id.btnStartStopRide)

        imgStartStopRide = findViewById(R.id.imgStartStopRide)
        myRidesRecordingDot = findViewById(R.id.myRidesRecordingDot)
        btnTrackingSettings = findViewById(R.id.btnTrackingSettings)
        btnRacingSettings = findViewById(R.id.btnRacingSettings)
        btnBike = findViewById(R.id.btnBike)
        lockOverlay = findViewById(R.id.lockOverlay)
        lockIcon = findViewById(R.id.lockIcon)
        // This must come after btnTrackingSettings is assigned, because it tints that view; the
        // button starts grey until a socket reports it is connected.
        updateShareLocationBtn(false)

        fallbackNavBar = findViewById(R.id.fallbackNavBar)
        val btnNavBack: ImageView = findViewById(R.id.btnNavBack)
        val btnNavHome: ImageView = findViewById(R.id.btnNavHome)
        btnNavBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        btnNavHome.setOnClickListener { moveTaskToBack(true) }
        // Show our own back/home bar when the system has no navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val navBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Picture-in-picture also hides the bar, and onPictureInPictureModeChanged forces it
            // to GONE when the mode changes.
            fallbackNavBar.visibility = if (navBarHeight == 0 && !isInPictureInPictureMode) View.VISIBLE else View.GONE
            // Hands the insets on to the default handling so the rest of the layout still receives
            // them.
            ViewCompat.onApplyWindowInsets(window.decorView, insets)
        }


        // Locking takes one tap, but unlocking needs a long press on the lock icon, so a brush of
        // the screen cannot undo it.
        btnDashboardLock.setOnClickListener {
            setLocked(true)
        }
        lockIcon.setOnLongClickListener {
            setLocked(false)
            true
        }
        // Consume all touches while the dashboard is locked
        lockOverlay.setOnTouchListener { _, _ ->
            isLocked
        }

        btnBike.setOnClickListener {
            val sheet = BikeBottomSheet()
            sheet.show(supportFragmentManager, "BikeBottomSheet")
        }

        // The WebView client and the bridge must be installed before the first loadMap, or that
        // page's onPageFinished replay would be missed.
        setupWebView()
        loadMap()
        autoStartTracking()
        autoConnectBike()

        // Toggles recording by the recorder's current state, then refreshes the record icon and
        // the recording dot.
        btnStartStopRide.setOnClickListener {
            if (RideRecorder.state == RideRecorder.State.RECORDING) {
                RideRecorder.stopRide()
            } else {
                RideRecorder.startRide()
            }
            updateMyRidesDot()
        }

        btnTrackingSettings.setOnClickListener {
            val sheet = TrackingBottomSheet()
            sheet.show(supportFragmentManager, "TrackingBottomSheet")
        }

        btnRacingSettings.setOnClickListener {
            val sheet = NearbyTracksBottomSheet()
            sheet.show(supportFragmentManager, "NearbyTracksBottomSheet")
        }

        // Setting selectedItemId in code also fires this listener, which is how panToTrack and
        // editGate load the coach page.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_tracking -> {
                    loadMap()
                    btnStartStopRide.visibility = View.GONE
                    btnRacingSettings.visibility = View.GONE
                    btnTrackingSettings.visibility = View.VISIBLE
                    true
                }
                R.id.nav_racing -> {
                    loadCoachMap()
                    btnTrackingSettings.visibility = View.GONE
                    btnStartStopRide.visibility = View.VISIBLE
                    btnRacingSettings.visibility = View.VISIBLE
                    updateMyRidesDot()
                    true
                }
                // Returns false, so the tab selection stays where it was while ride history opens
                // in its own activity.
                R.id.nav_coach -> {
                    startActivity(Intent(this, RideHistoryActivity::class.java))
                    false
                }
                else -> false
            }
        }

        // Attach to an already running service without starting it
        val bindIntent = Intent(this, LocationService::class.java)
        // The bindService result is kept so onDestroy knows whether to unbind.
        serviceBound = bindService(bindIntent, serviceConnection, 0)

        // Runs in the background and shows a dialog only when a newer versionCode is published.
        checkForUpdate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent. A rideTrackUrl extra is loaded only if
        // isMapUrl accepts it.
        setIntent(intent)
        intent.getStringExtra("rideTrackUrl")?.let { url ->
            if (isMapUrl(url)) mapWebView.loadUrl(url)
        }
    }

    /**
     * Accepts only the https scheme with exactly the map host; http links and any other host,
     * subdomains included, are refused.
     */
    private fun isMapUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "https" && uri.host == "tracker.example"
    }

    override fun onResume() {
        super.onResume()
        // Set again here because onDestroy of another MainActivity instance nulls the shared
        // static reference.
        StarkActivity.mainActivityInstance = this
        mapWebView.onResume()
        mapWebView.resumeTimers()
        updateMyRidesDot()
        val ntfyFilter = IntentFilter("com.quasarix.NTFY_TOPIC")
        // On API 33 and later an export flag is required; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(ntfyReceiver, ntfyFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(ntfyReceiver, ntfyFilter)
        }
    }

    override fun onPause() {
        super.onPause()
        // Swallows the exception thrown when the receiver is not registered, so an unmatched
        // onPause does not crash.
        try { unregisterReceiver(ntfyReceiver) } catch (_: Exception) {}
    }

    override fun onStop() {
        super.onStop()
        // The map is paused in onStop rather than onPause because a picture-in-picture activity is
        // paused but still visible. pauseTimers applies to every WebView in the process.
        mapWebView.onPause()
        mapWebView.pauseTimers()
    }

    override fun onStart() {
        super.onStart()
        mapWebView.onResume()
        mapWebView.resumeTimers()
    }

    /**
     * Locking keeps the screen on, freezes the orientation and hides every control behind the
     * overlay. Unlocking shows the ride and racing buttons again only on the racing tab, and the
     * tracking settings button only on the tracking tab.
     */
    private fun setLocked(lock: Boolean) {
        isLocked = lock
        if (lock) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            btnDashboardLock.visibility = View.GONE
            btnBike.visibility = View.GONE
            btnStartStopRide.visibility = View.GONE
            btnRacingSettings.visibility = View.GONE
            btnTrackingSettings.visibility = View.GONE
            lockOverlay.visibility = View.VISIBLE
            lockIcon.visibility = View.VISIBLE
            bottomNav.visibility = View.GONE
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            btnDashboardLock.visibility = View.VISIBLE
            btnBike.visibility = View.VISIBLE
            val onRacing = bottomNav.selectedItemId == R.id.nav_racing
            btnStartStopRide.visibility = if (onRacing) View.VISIBLE else View.GONE
            btnRacingSettings.visibility = if (onRacing) View.VISIBLE else View.GONE
            btnTrackingSettings.visibility = if (bottomNav.selectedItemId == R.id.nav_tracking) View.VISIBLE else View.GONE
            lockOverlay.visibility = View.GONE
            lockIcon.visibility = View.GONE
            bottomNav.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        // Unlocking first clears the keep-screen-on flag and the orientation lock before the
        // window goes away.
        if (isLocked) setLocked(false)
        // Clearing the static references stops StarkActivity from pushing into a destroyed
        // activity.
        StarkActivity.mainActivityInstance = null
        StarkActivity.bleManager.telemetryCallback = null
        locationWebSocketClient?.disconnect()
        mapWebView.destroy()
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onDestroy()
    }

    /**
     * Called when the user leaves with Home, so the map continues in a small window.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPip()
    }

    /**
     * The controls are recomputed from three inputs: picture-in-picture mode, the lock and the
     * selected tab. The page receives a pip-active body class so its own styles can adapt.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        bottomNav.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        fallbackNavBar.visibility = View.GONE
        btnDashboardLock.visibility  = if (isInPictureInPictureMode || isLocked) View.GONE else View.VISIBLE
        btnBike.visibility           = if (isInPictureInPictureMode || isLocked) View.GONE else View.VISIBLE
        val onRacing = bottomNav.selectedItemId == R.id.nav_racing
        btnStartStopRide.visibility  = if (isInPictureInPictureMode || isLocked || !onRacing) View.GONE else View.VISIBLE
        btnRacingSettings.visibility  = if (isInPictureInPictureMode || isLocked || !onRacing) View.GONE else View.VISIBLE
        btnTrackingSettings.visibility  = if (isInPictureInPictureMode || isLocked || bottomNav.selectedItemId != R.id.nav_tracking) View.GONE else View.VISIBLE
        val js = if (isInPictureInPictureMode) "document.body.classList.add('pip-active')" else "document.body.classList.remove('pip-active')"
        mapWebView.evaluateJavascript(js, null)
    }

    private fun setupWebView() {
        // Exposes AndroidBridge to every page loaded in this WebView as window.Android.
        mapWebView.addJavascriptInterface(AndroidBridge(), "Android")
        mapWebView.webChromeClient = WebChromeClient()
        mapWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        mapWebView.webViewClient = object : WebViewClient() {
            // Runs after each page load, in order: signal that the bridge is ready, replay the
            // cached telemetry and heading, ask StarkActivity to push its own cache, then run any
            // queued pan or gate edit once.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                mapWebView.evaluateJavascript("if(window.onAndroidBridgeReady) window.onAndroidBridgeReady()", null)
                lastTelemetryJson?.let { json ->
                    mapWebView.evaluateJavascript("if(window.updateYourTelemetry) window.updateYourTelemetry($json)", null)
                }
                lastHeading?.let { bearing ->
                    mapWebView.evaluateJavascript("if(window.updateYourHeading) window.updateYourHeading($bearing)", null)
                }
                StarkActivity.pushCachedTelemetryToMain()
                pendingTrackPan?.let {
                    execPanToTrack(it)
                    pendingTrackPan = null
                }
                pendingGateEdit?.let {
                    mapWebView.evaluateJavascript(it, null)
                    pendingGateEdit = null
                }
            }
        }
    }

    /**
     * The URL always carries pip=1, and group and me are added only when stored. For example,
     * group "A B" becomes &group=A%20B.
     */
    private fun loadMap() {
        val prefs = getSharedPreferences("quasarix_prefs", MODE_PRIVATE)
        val groupCode = prefs.getString("group_code", "") ?: ""
        val nickname = prefs.getString("nickname", "") ?: ""

        val url = buildString {
            append("https://tracker.example/tracking.html")
            append("?pip=1")
            if (groupCode.isNotEmpty()) append("&group=${Uri.encode(groupCode)}")
            if (nickname.isNotEmpty()) append("&me=${Uri.encode(nickname)}")
        }
        mapWebView.loadUrl(url)
        mapUrlLoaded = true

        // A socket is opened only when both values are stored and no client exists yet, so
        // switching back to this tab does not open a second connection.
        if (groupCode.isNotEmpty() && nickname.isNotEmpty() && locationWebSocketClient == null) {
            updateShareLocationBtn(false)
            locationWebSocketClient = LocationWebSocketClient(this, groupCode, nickname).also {
                it.onStatusChanged = { connected -> updateShareLocationBtn(connected) }
                it.connect()
            }
        }
    }

    /**
     * Leaves the location socket running while the coach page is shown.
     */
    private fun loadCoachMap() {
        mapWebView.loadUrl("https://tracker.example/coach.html")
        mapUrlLoaded = true
    }

    fun editGate(track: TrackDefinition) {
        // The JSON is built by hand, and only double quotes in the name are escaped; a name Turn
        // "3" is written as Turn \"3\".
        val json = """{"trackId":"${track.trackId}","lat":${track.lat},"lon":${track.lon},"bearing":${track.bearing},"widthM":${track.widthM},"name":"${track.name.replace("\"", "\\\"")}"}"""
        val js = "if(window.startGateEdit) window.startGateEdit($json)"
        if (bottomNav.selectedItemId != R.id.nav_racing) {
            pendingGateEdit = js   // run once the coach page has loaded
            // Switching the tab fires the listener, which loads the coach page whose
            // onPageFinished runs the queued edit.
            bottomNav.selectedItemId = R.id.nav_racing
        } else {
            mapWebView.evaluateJavascript(js, null)
        }
    }

    /**
     * Follows the same pattern as editGate: it either queues the pan and switches to the racing
     * tab, or pans at once when that tab is already selected.
     */
    fun panToTrack(track: TrackDefinition) {
        if (bottomNav.selectedItemId != R.id.nav_racing) {
            pendingTrackPan = track
            bottomNav.selectedItemId = R.id.nav_racing
        } else {
            execPanToTrack(track)
        }
    }

    private fun execPanToTrack(track: TrackDefinition) {
        // The track id is placed inside single quotes, and the map flies to the track at zoom 16.
        val js = """
            if(window.refreshTrackGates) window.refreshTrackGates('${track.trackId}');
            if(window.map) map.flyTo([${track.lat}, ${track.lon}], 16);
        """.trimIndent()
        mapWebView.evaluateJavascript(js, null)
    }

    /**
     * While recording, the dot shows and the button turns into a red stop icon; otherwise it shows
     * a grey record icon.
     */
    fun updateMyRidesDot() {
        val dot = myRidesRecordingDot ?: return
        val isRecording = RideRecorder.state == RideRecorder.State.RECORDING
        dot.visibility = if (isRecording) View.VISIBLE else View.GONE
        imgStartStopRide?.let { iv ->
            iv.setImageResource(if (isRecording) R.drawable.ic_stop else R.drawable.ic_record)
            iv.setColorFilter(if (isRecording) Color.parseColor("#e74c3c") else Color.parseColor("#333333"))
        }
    }

    /**
     * Runs even when no group or nickname is stored, in which case empty strings are passed on to
     * the service.
     */
    private fun autoStartTracking() {
        val prefs = getSharedPreferences("quasarix_prefs", MODE_PRIVATE)
        val groupCode = prefs.getString("group_code", "") ?: ""
        val nickname = prefs.getString("nickname", "") ?: ""
        if (hasLocationPermissions()) {
            startTrackingInternal(groupCode, nickname)
        } else {
            requestLocationPermissions()
        }
    }

    /**
     * Unlike loadMap, it always adds group and me, and it always replaces any existing socket
     * client with a new one.
     */
    fun startTrackingFromSheet(groupCode: String, nickname: String) {
        val url = buildString {
            append("https://tracker.example/tracking.html")
            append("?pip=1")
            append("&group=${Uri.encode(groupCode)}")
            append("&me=${Uri.encode(nickname)}")
        }
        mapWebView.loadUrl(url)

        locationWebSocketClient?.disconnect()
        updateShareLocationBtn(false)
        locationWebSocketClient = LocationWebSocketClient(this, groupCode, nickname).also {
            it.onStatusChanged = { connected -> updateShareLocationBtn(connected) }
            it.connect()
        }

        if (hasLocationPermissions()) startTrackingInternal(groupCode, nickname)
        else requestLocationPermissions()
    }

    /**
     * The service is started as a foreground service so it keeps running after unbind.
     * BIND_AUTO_CREATE binds it, and serviceBound becomes true once onServiceConnected fires.
     */
    private fun startTrackingInternal(groupCode: String, nickname: String) {
        val serviceIntent = Intent(this, LocationService::class.java).apply {
            putExtra("group_code", groupCode)
            putExtra("nickname", nickname)
        }
        startForegroundService(serviceIntent)
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Unbinding does not call onServiceDisconnected, so the reference, flag, badge and socket are
     * cleared here by hand.
     */
    fun stopTrackingFromSheet() {
        stopService(Intent(this, LocationService::class.java))
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        locationService = null
        getSharedPreferences("quasarix_prefs", MODE_PRIVATE)
            .edit().remove("ntfy_topic").apply()
        updateTrackingBadge(false)
        locationWebSocketClient?.disconnect()
        locationWebSocketClient = null
        updateShareLocationBtn(false)
    }

    /**
     * True only after the binder has arrived, not just after bindService was called.
     */
    fun isTrackingRunning(): Boolean = serviceBound && locationService != null

    /**
     * Does nothing without a saved VIN or while the manager is already running, connecting,
     * connected or discovering.
     */
    fun autoConnectBike() {
        val prefs = getSharedPreferences("quasarix_prefs", MODE_PRIVATE)
        val savedVin = prefs.getString("stark_vin", "") ?: ""
        if (savedVin.isEmpty()) return
        val state = StarkActivity.bleManager.state
        if (state == StarkState.RUNNING || state == StarkState.CONNECTING ||
            state == StarkState.CONNECTED || state == StarkState.DISCOVERING) return
        StarkActivity.autoConnectFromPrefs(this, savedVin)
    }

    private fun updateTrackingBadge(active: Boolean) {
        val badge = bottomNav.getOrCreateBadge(R.id.nav_tracking)
        if (active) {
            badge.isVisible = true
            badge.backgroundColor = ContextCompat.getColor(this, android.R.color.holo_green_dark)
        } else {
            badge.isVisible = false
        }
    }

    private fun updateShareLocationBtn(connected: Boolean) {
        btnTrackingSettings.setColorFilter(
            Color.parseColor(if (connected) "#4CAF50" else "#333333")
        )
    }

    /**
     * Green means running, orange covers the three in-between states, red means an error, and any
     * other state is grey.
     */
    fun updateBikeBadge(state: StarkState) {
        val color = when (state) {
            StarkState.RUNNING              -> "#4CAF50"
            StarkState.CONNECTING,
            StarkState.CONNECTED,
            StarkState.DISCOVERING          -> "#FF9800"
            StarkState.ERROR                -> "#f44336"
            else                            -> "#333333"
        }
        btnBike.setColorFilter(Color.parseColor(color))
    }

    /**
     * Requests a 16:9 window; seamless resize is turned off only on API 31 and later, where the
     * call exists.
     */
    private fun enterPip() {
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setSeamlessResizeEnabled(false)
                }
            }
            .build()
        enterPictureInPictureMode(params)
    }

    /**
     * Either permission is enough, matching the check in the permission result callback.
     */
    private fun hasLocationPermissions(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    private fun requestLocationPermissions() {
        locationPermissionRequest.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        )
    }

    /**
     * A null body ends the check, and any failure such as a network error or a missing JSON key is
     * ignored. The dialog is shown on the main thread only when the remote versionCode is greater
     * than this build's.
     */
    private fun checkForUpdate() {
        val currentVersionCode = BuildConfig.VERSION_CODE
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = httpClient.newCall(
                    Request.Builder().url("https://tracker.example/version.json").build()
                ).execute()
                val json = JSONObject(response.body?.string() ?: return@launch)
                val latestVersionCode = json.getInt("versionCode")
                val versionName = json.getString("versionName")
                val apkUrl = json.getString("apkUrl")
                if (latestVersionCode > currentVersionCode) {
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(versionName, apkUrl)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    internal fun downloadAndInstall(apkUrl: String, versionName: String) {
        // The file name comes from versionName, so version 2.1 is saved as quasarix-2.1.apk in the
        // app-specific external Downloads folder.
        val fileName = "quasarix-${versionName}.apk"
        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle("MX Enduro update")
            .setDescription("Downloading version $versionName…")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                this, Environment.DIRECTORY_DOWNLOADS, fileName
            )
            .setMimeType("application/vnd.android.package-archive")

        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = dm.enqueue(request)

        // The completion broadcast comes from the system download service rather than this app, so
        // on API 33 and later the receiver is registered as exported.
        val receiver = DownloadCompleteReceiver(downloadId, this, dm)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        Toast.makeText(this, "Downloading update…", Toast.LENGTH_SHORT).show()
    }

    /**
     * The WebView calls these methods on one of its own background threads, so UI work is posted
     * with runOnUiThread and storage work runs in an IO coroutine.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun createTrack(lat: Double, lon: Double) {
            val intent = Intent(this@MainActivity, RecordTrackActivity::class.java)
            runOnUiThread { startActivity(intent) }
        }

        @JavascriptInterface
        fun onGateSaved(trackId: String, lat: Double, lon: Double, bearing: Double, widthM: Double) {
            CoroutineScope(Dispatchers.IO).launch {
                saveGate(trackId, lat, lon, bearing, widthM)
            }
        }
    }
}
