/*
 * Exposes vibration and GPS to the page in the WebView, with JavaScript calls arriving on a bridge
 * thread. Location requests go through withLocation on the UI thread. It runs the job at once when
 * fine location is granted; otherwise it stores the job in pending until the activity passes the
 * permission answer to onPermissionResult. The one-shot request and the repeating watch use
 * separate Fixes listeners, so stopping the watch leaves the one-shot listener registered. Every
 * position is turned into JSON, kept in last for polling, and pushed to the page through
 * Hangya.onNativeGeo.
 */
package hu.quanodex.hangya

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/** A [NativeInject.JS] által hívott `window.HangyaNative` híd; hívásai nem a fő szálon érkeznek. */
class HangyaNative(private val activity: Activity, private val webView: WebView) {
    private val locations = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val single = Fixes()
    private val watch = Fixes()
    /**
     * Written by the listeners on the main looper and read by getGpsJson on a bridge thread, so it
     * is volatile. It stays null until the first position arrives.
     */
    @Volatile private var last: String? = null
    /**
     * Holds a single job, so a second request made before the permission answer replaces the
     * first. It is only touched on the main thread.
     */
    private var pending: (() -> Unit)? = null

    @JavascriptInterface
    fun vibrate(ms: Long) {
        @Suppress("DEPRECATION")
        (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(ms)
    }

    @JavascriptInterface
    fun requestGps() = withLocation {
        @Suppress("DEPRECATION")
        locations.requestSingleUpdate(LocationManager.GPS_PROVIDER, single, Looper.getMainLooper())
    }

    @JavascriptInterface
    fun getGpsJson(): String? = last

    @JavascriptInterface
    fun startGpsWatch() = withLocation {
        // A minimum interval of 1000 ms and a minimum distance of 0 m give updates at most once a
        // second, however little the device moves.
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, watch, Looper.getMainLooper())
    }

    @JavascriptInterface
    fun stopGpsWatch() = locations.removeUpdates(watch)

    fun onPermissionResult(granted: Boolean) {
        // Read and clear, so a job runs at most once. A denial drops it, and the page gets no
        // callback.
        val job = pending
        pending = null
        if (granted) job?.invoke()
    }

    private fun withLocation(job: () -> Unit) = activity.runOnUiThread {
        if (activity.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return@runOnUiThread job()
        pending = job
        // Android 12+ ignores a request for the fine location without the coarse one.
        val ask = { activity.requestPermissions(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), 1) }
        // The dialog only appears when the system asks for a rationale, and the request is made
        // only after OK is pressed.
        if (!activity.shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) return@runOnUiThread ask()
        AlertDialog.Builder(activity)
            .setMessage(R.string.perm_rationale)
            .setPositiveButton(android.R.string.ok) { _, _ -> ask() }
            .show()
    }

    /** Minden új helyzetet JSON-ként átad az oldalnak (`Hangya.onNativeGeo`). */
    private inner class Fixes : LocationListener {
        override fun onLocationChanged(location: Location) {
            val json = JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
                .put("accuracy", location.accuracy.toDouble()).put("time", location.time).toString()
            last = json
            // The JSON is spliced in as an object literal, so the page receives an object rather
            // than a string.
            webView.evaluateJavascript("Hangya.onNativeGeo($json)", null)
        }

        // Abstract before API 30, so they stay for minSdk 24.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
}
