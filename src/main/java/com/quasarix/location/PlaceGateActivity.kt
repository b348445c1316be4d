package com.quasarix.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Screen for creating a track gate at the current position: it requires a signed-in user, takes a
 * track name, a bearing and a width, and sends them to TrackApi.createTrack.
 */
class PlaceGateActivity : BaseActivity() {

    /**
     * One client is kept per screen and passed to every createTrack call.
     */
    private val http = OkHttpClient()

    private lateinit var cognitoAuth: CognitoAuthManager
    private lateinit var tvGpsPosition: TextView
    private lateinit var etTrackName: EditText
    private lateinit var etBearing: EditText
    private lateinit var seekWidth: SeekBar
    private lateinit var tvWidthLabel: TextView
    lateinit var btnCreate: Button
    lateinit var tvResult: TextView

    private var currentLat = 0.0
    private var currentLon = 0.0
    /**
     * Set by the intent extras or by resolveLocation; submitCreate will not send a request until
     * it is true, because the coordinates stay at zero until then.
     */
    private var hasLocation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_gate)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Create track gate"
            setDisplayHomeAsUpEnabled(true)
        }

        cognitoAuth = CognitoAuthManager(this)
        // This check runs before any view is bound, and the early return keeps the lateinit view
        // fields from being touched after finish().
        if (!cognitoAuth.isSignedIn) {
            Toast.makeText(this, "Sign in required to create tracks", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        tvGpsPosition = findViewById(R.id.tvGpsPosition)
        etTrackName   = findViewById(R.id.etTrackName)
        etBearing     = findViewById(R.id.etBearing)
        seekWidth     = findViewById(R.id.seekWidth)
        tvWidthLabel  = findViewById(R.id.tvWidthLabel)
        btnCreate     = findViewById(R.id.btnCreateTrack)
        tvResult      = findViewById(R.id.tvResult)

        // Use coordinates passed in the intent, fall back to last known location
        val intentLat = intent.getDoubleExtra("lat", Double.MIN_VALUE)
        val intentLon = intent.getDoubleExtra("lon", Double.MIN_VALUE)
        // A missing extra reads back as Double.MIN_VALUE, so both lat and lon must be supplied to
        // skip the device lookup.
        if (intentLat != Double.MIN_VALUE && intentLon != Double.MIN_VALUE) {
            currentLat  = intentLat
            currentLon  = intentLon
            hasLocation = true
            tvGpsPosition.text = "%.6f, %.6f".format(currentLat, currentLon)
        } else {
            resolveLocation()
        }

        seekWidth.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // The label shows the raw progress as metres, and submitCreate reads the same
                // progress value as the gate width.
                tvWidthLabel.text = "Gate width: $progress m"
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        btnCreate.setOnClickListener { submitCreate() }
    }

    @SuppressLint("MissingPermission")
    private fun resolveLocation() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                lm.getLastKnownLocation(provider)?.let { loc ->
                    currentLat  = loc.latitude
                    currentLon  = loc.longitude
                    hasLocation = true
                    tvGpsPosition.text = "%.6f, %.6f".format(currentLat, currentLon)
                    return
                }
            } catch (_: Exception) {}
        }
        // Reached only when neither provider gave a last-known location, leaving hasLocation
        // false.
        tvGpsPosition.text = "⚠ No GPS fix yet — move outdoors and try again"
    }

    /**
     * Checks run in order (location, then name, then bearing), and each failure returns before the
     * button is disabled.
     */
    private fun submitCreate() {
        if (!hasLocation) {
            resolveLocation()
            if (!hasLocation) {
                Toast.makeText(this, "No GPS location available", Toast.LENGTH_SHORT).show()
                return
            }
        }

        val name = etTrackName.text.toString().trim()
        if (name.isEmpty()) { etTrackName.error = "Track name required"; return }

        val bearingText = etBearing.text.toString().trim()
        val bearing = bearingText.toIntOrNull()
        // Only whole degrees from 0 to 359 pass; for example "045" parses to 45 and is accepted,
        // while "360" or "12.5" is rejected.
        if (bearing == null || bearing < 0 || bearing > 359) {
            etBearing.error = "Enter bearing 0–359"; return
        }

        // The seek bar position becomes the width in metres, so progress 12 is sent as 12.0.
        val widthM = seekWidth.progress.toDouble()

        // The button stays disabled while the request is in flight, and each outcome below enables
        // it again.
        btnCreate.isEnabled = false
        btnCreate.text = "Creating…"
        tvResult.visibility = View.GONE

        // Token retrieval and the network call run off the main thread; every UI change switches
        // back to Dispatchers.Main. The work ends with the screen.
        lifecycleScope.launch(Dispatchers.IO) {
            val token = cognitoAuth.freshIdToken()
            // Without a token no request is made; the button is restored and the user is asked to
            // sign in.
            if (token == null) {
                withContext(Dispatchers.Main) {
                    btnCreate.isEnabled = true
                    btnCreate.text = "🏁 Create track"
                    Toast.makeText(this@PlaceGateActivity, "Not signed in — please sign in and try again", Toast.LENGTH_LONG).show()
                }
                return@launch
            }

            // Building the request and calling the API are wrapped together, so any thrown
            // exception reaches onFailure and its message is shown in a toast.
            runCatching {
                val request = CreateTrackRequest(
                    name,
                    currentLat,
                    currentLon,
                    bearing,
                    widthM
                )
                TrackApi.createTrack(http, token, request)
            }.onSuccess { resp ->
                withContext(Dispatchers.Main) {
                    tvResult.visibility = View.VISIBLE
                    tvResult.text = "✅ Track created!\nTrack ID: ${resp.trackId}"
                    btnCreate.text = "🏁 Create track"
                    btnCreate.isEnabled = true
                    Toast.makeText(this@PlaceGateActivity, "Track created: ${resp.trackId}", Toast.LENGTH_LONG).show()
                    // The screen closes two seconds after success, leaving time to read the track
                    // ID.
                    btnCreate.postDelayed({ finish() }, 2000)
                }
            }.onFailure { e ->
                withContext(Dispatchers.Main) {
                    btnCreate.isEnabled = true
                    btnCreate.text = "🏁 Create track"
                    Toast.makeText(this@PlaceGateActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes this screen instead of relying on parent navigation.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
