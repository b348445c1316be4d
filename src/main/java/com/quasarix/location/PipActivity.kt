/*
 * Hosts a full-screen web map in a WebView that moves into picture-in-picture when the user
 * leaves, with a touch lock that blocks input to the page. onCreate builds the view stack, loads
 * the page with the group and nickname from the intent, and opens a LocationWebSocketClient only
 * when both are present. Native code reaches the page by evaluating JavaScript: a page-ready hook
 * after each load, a pip-active body class on mode changes, and the telemetry and heading pushes.
 * The lock state is read by the overlay's touch handler and changed only through setLocked, which
 * onDestroy undoes before closing the socket and WebView.
 */
package com.quasarix.location

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class PipActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var locationWebSocketClient: LocationWebSocketClient? = null
    private lateinit var lockButton: TextView
    private lateinit var lockOverlay: View
    private lateinit var lockIcon: TextView
    /**
     * Read on every touch by the overlay's onTouchEvent and written only by setLocked.
     */
    private var isLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        title = ""
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )

        val root = FrameLayout(this)

        webView = WebView(this).apply {
            webChromeClient = WebChromeClient()
            settings.apply {
                javaScriptEnabled   = true
                domStorageEnabled   = true
                loadWithOverviewMode = true
                useWideViewPort     = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                cacheMode           = WebSettings.LOAD_DEFAULT
            }
            // Exposes a TelemetryBridge instance to page scripts as window.android; JavaScript is
            // enabled above so the page can call it.
            addJavascriptInterface(TelemetryBridge(), "android")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs after every finished page load, and calls onAndroidBridgeReady only if
                    // the page defines it, so a page without the hook raises no script error.
                    webView.evaluateJavascript(
                        "if (window.onAndroidBridgeReady) { window.onAndroidBridgeReady(); }", null
                    )
                    StarkActivity.pushCachedTelemetryToMain()
                }
            }
        }
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // ── lock button ───────────────────────────────────────────────────────
        val dp = { v: Int -> TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt() }

        // The dp lambda above converts dp to pixels with the display density, so dp(12) becomes 36
        // px at density 3.0.
        lockButton = TextView(this).apply {
            text      = "🔒"
            textSize  = 22f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(140, 0, 0, 0))
            setPadding(dp(10), dp(6), dp(10), dp(6))
            // A tap hides this button and shows the overlay and the small icon; unlocking needs a
            // long press on that icon.
            setOnClickListener { setLocked(true) }
        }
        root.addView(lockButton, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END
        ).also { it.setMargins(0, 0, dp(12), dp(12)) })

        // ── lock overlay (intercepts all touches when locked) ─────────────────
        lockOverlay = object : View(this) {
            // Returning isLocked consumes every touch while locked; a GONE view gets no touches,
            // so when unlocked they reach the WebView below.
            override fun onTouchEvent(event: MotionEvent?) = isLocked
        }.apply {
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.GONE
        }
        // Added after the WebView and lock button but before lockIcon, so the overlay covers the
        // page and button while the icon, added later, sits above it and still receives the long
        // press.
        root.addView(lockOverlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // ── lock icon — appears top-right whenever locked; long-press removes lock
        lockIcon = TextView(this).apply {
            text      = "🔒"
            textSize  = 16f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(90, 0, 0, 0))
            setPadding(dp(8), dp(4), dp(8), dp(4))
            visibility = View.GONE
            // A single tap leaves the lock in place; returning true marks the long press as
            // handled.
            setOnLongClickListener { setLocked(false); true }
        }
        root.addView(lockIcon, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        ).also { it.setMargins(0, dp(12), dp(12), 0) })

        setContentView(root)

        // ── load the app ──────────────────────────────────────────────────────
        val groupCode = intent.getStringExtra("group_code") ?: ""
        val nickname  = intent.getStringExtra("nickname") ?: ""
        // Each parameter is added only when non-empty and is URI-encoded, so group "A B" and
        // nickname "x&y" give ...?pip=1&group=A%20B&me=x%26y.
        val url = buildString {
            append("https://pip-map.example/?pip=1")
            if (groupCode.isNotEmpty()) append("&group=${Uri.encode(groupCode)}")
            if (nickname.isNotEmpty())  append("&me=${Uri.encode(nickname)}")
        }
        webView.loadUrl(url)

        // ── location WebSocket (only when group + nickname are set) ──────────
        if (groupCode.isNotEmpty() && nickname.isNotEmpty()) {
            locationWebSocketClient = LocationWebSocketClient(this, groupCode, nickname)
            locationWebSocketClient?.connect()
        }

        StarkActivity.mainActivityInstance = null
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The class is added or removed on every mode change, so page styles keyed on pip-active
        // follow the current window mode.
        val js = if (isInPictureInPictureMode) {
            "document.body.classList.add('pip-active')"
        } else {
            "document.body.classList.remove('pip-active')"
        }
        webView.evaluateJavascript(js, null)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onStart() {
        super.onStart()
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onStop() {
        super.onStop()
        webView.onPause()
        webView.pauseTimers()
    }

    /**
     * Android calls this when the user leaves by choice, such as pressing Home, so PiP starts at
     * that moment.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPip()
    }

    private fun enterPip() {
        // Requests a 16:9 window; seamless resize is turned off only on API level S and later,
        // where that builder method exists.
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setSeamlessResizeEnabled(false)
            }
            .build()
        enterPictureInPictureMode(params)
    }

    /**
     * Locking keeps the screen on and freezes the current orientation; unlocking clears the flag
     * and returns to an unspecified orientation. The button is visible exactly when unlocked, the
     * overlay and icon exactly when locked.
     */
    private fun setLocked(lock: Boolean) {
        isLocked = lock
        if (lock) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Lock to the current orientation — prevents rotation when the device moves
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            lockButton.visibility = View.GONE
            lockOverlay.visibility = View.VISIBLE
            lockIcon.visibility = View.VISIBLE
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            lockButton.visibility = View.VISIBLE
            lockOverlay.visibility = View.GONE
            lockIcon.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        // Unlocking first clears the keep-screen-on flag and the orientation lock while the window
        // still exists.
        if (isLocked) setLocked(false)
        locationWebSocketClient?.disconnect()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Builds a JSON object literal as text and passes it as the argument to
     * window.updateYourTelemetry. gear appears only for mapIndex >= 0 and charging only when true;
     * battery 80, odometer 1200, speed 3.5, mapIndex 2, charging false gives
     * {"type":"ownTelemetry","battery":80,"odometer":1200,"speed":3.5,"gear":2,"timestamp":...}.
     */
    fun pushYourTelemetry(battery: Int, odometer: Long, speed: Double, mapIndex: Int = -1, charging: Boolean = false) {
        val gear = if (mapIndex >= 0) ",\"gear\":$mapIndex" else ""
        val chg  = if (charging) ",\"charging\":true" else ""
        val json = """{"type":"ownTelemetry","battery":$battery,"odometer":$odometer,"speed":$speed$gear$chg,"timestamp":${System.currentTimeMillis()}}"""
        webView.evaluateJavascript("window.updateYourTelemetry($json)", null)
    }

    /**
     * The bearing is inserted as a plain number literal into the script call.
     */
    fun pushYourHeading(bearing: Int) {
        webView.evaluateJavascript("window.updateYourHeading($bearing)", null)
    }
}
