/*
 * Robolectric tests for MainActivity and its bridge, run through shadows. The lazily created
 * activity first saves a plain-HTTP config for hangya.local:8080, so its tests begin with the page
 * loading. WebViewClient callbacks are called directly, with a stub handler that records the TLS
 * decision. Dialogs are answered through ShadowAlertDialog. Positions are simulated on the shadow
 * LocationManager, and the main looper is idled so the listeners run.
 */
package hu.quanodex.hangya

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Reads a PEM resource from the test classpath; SetupActivityTest uses it too.
 */
fun testCert(name: String) = HangyaTrust.parsePemOrDer(MainActivityTest::class.java.getResource("/$name.pem")!!.readBytes())

/**
 * Throws if the activity started nothing.
 */
fun Activity.startedClass() = shadowOf(this).nextStartedActivity.component!!.className

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ca = testCert("ca")
    private val leaf = testCert("leaf")
    private val activity by lazy {
        // A throwaway Activity supplies the context, because the config must exist before
        // MainActivity's onCreate, or it would open setup instead.
        ServerPrefs.save(Robolectric.setupActivity(Activity::class.java), ServerConfig("hangya.local", 8080, false))
        Robolectric.setupActivity(MainActivity::class.java)
    }
    private val webView get() = activity.findViewById<WebView>(R.id.webView)!!
    private val web get() = shadowOf(webView)
    private val page get() = web.lastEvaluatedJavascript
    private val errorText get() = activity.findViewById<TextView>(R.id.errorText)!!.text.toString()
    /**
     * isShown is true only if the view and all its ancestors are visible.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id)!!.isShown

    private class Handler : SslErrorHandler() {
        /**
         * Stays empty if neither proceed nor cancel was called.
         */
        var result = ""
        override fun proceed() { result = "proceed" }
        override fun cancel() { result = "cancel" }
    }

    private fun sslError(cert: SslCertificate) = Handler().also {
        // Only SSL_UNTRUSTED is set, so the wrong-host warning never appears in these dialogs.
        web.webViewClient.onReceivedSslError(webView, it, SslError(SslError.SSL_UNTRUSTED, cert, "https://hangya.local/"))
    }

    private fun answerDialog(button: Int): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(button).performClick()
        // Idling lets work posted by the click run before the message is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(dialog).message.toString()
    }

    @Test
    fun withoutSavedServerSetupOpens() {
        // Created directly, bypassing the lazy activity, so no config has been saved.
        val main = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals(SetupActivity::class.java.name, main.startedClass())
        assertTrue(main.isFinishing)
    }

    @Test
    fun savedServerLoadsWithBridgeAndInjectedScript() {
        // The base URL ends with a slash after the port.
        assertEquals("http://hangya.local:8080/", web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface("HangyaNative") is HangyaNative)
        web.webViewClient.onPageStarted(webView, null, null)
        assertTrue(shown(R.id.progressBar))
        web.webViewClient.onPageFinished(webView, null)
        assertEquals(NativeInject.JS, page)
        assertFalse(shown(R.id.progressBar))
    }

    @Test
    @Suppress("DEPRECATION")
    fun loadErrorShowsPanelRetryReloadsAndServerCanChange() {
        web.webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", null)
        assertTrue(shown(R.id.errorPanel))
        assertEquals(activity.getString(R.string.error_load, "net::ERR_NAME_NOT_RESOLVED"), errorText)
        activity.findViewById<View>(R.id.retryBtn)!!.performClick()
        assertFalse(shown(R.id.errorPanel))
        assertEquals(1, web.reloadInvocations)
        activity.findViewById<View>(R.id.changeServerBtn)!!.performClick()
        assertEquals(SetupActivity::class.java.name, activity.startedClass())
    }

    @Test
    fun pinnedCertificateDecidesTls() {
        ServerPrefs.saveCa(activity, ca)
        // A leaf signed by the pinned CA proceeds. With the leaf pinned, the CA is neither signed
        // by it nor equal to it, so it is cancelled.
        assertEquals("proceed", sslError(SslCertificate(leaf)).result)
        ServerPrefs.saveCa(activity, leaf)
        assertEquals("cancel", sslError(SslCertificate(ca)).result)
        assertEquals(activity.getString(R.string.ssl_mismatch), errorText)
        // A certificate built from names only has no readable X.509 data, so it takes the
        // unreadable branch.
        assertEquals("cancel", sslError(SslCertificate("a", "b", "c", "d")).result)
        assertEquals(activity.getString(R.string.ssl_unreadable), errorText)
        // None of the three pinned cases opened a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun unknownCertificateIsRejectedOrTrustedAndPinned() {
        val rejected = sslError(SslCertificate(ca))
        assertTrue(answerDialog(BUTTON_NEGATIVE).contains(activity.getString(R.string.ssl_kind_ca)))
        assertEquals("cancel", rejected.result)
        assertEquals(activity.getString(R.string.ssl_rejected), errorText)
        // Rejecting leaves nothing pinned, so the next error asks again.
        assertNull(ServerPrefs.loadCa(activity))

        val trusted = sslError(SslCertificate(leaf))
        val message = answerDialog(BUTTON_POSITIVE)
        // The dialog shows the subject CN and, on the next line, the certificate kind.
        assertTrue(message.contains("hangya.local\n" + activity.getString(R.string.ssl_kind_leaf)))
        assertTrue(message.contains(HangyaTrust.sha256Fingerprint(leaf)))
        assertEquals("proceed", trusted.result)
        // Resetting first makes the null check below show that the third error opened no dialog.
        ShadowAlertDialog.reset()
        assertEquals("proceed", sslError(SslCertificate(leaf)).result)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private val bridge get() = web.getJavascriptInterface("HangyaNative") as HangyaNative

    private fun fix(latitude: Double) {
        // Only the latitude is set; the test just tracks that value.
        val location = Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bridgeVibrates() {
        bridge.vibrate(120)
        assertEquals(120L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun bridgeHandsFixesToThePage() {
        // Granted up front, so requestGps registers at once with no prompt.
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        bridge.requestGps()
        fix(47.5)
        assertTrue(page.startsWith("Hangya.onNativeGeo({\"latitude\":47.5"))
        assertEquals(47.5, JSONObject(bridge.getGpsJson()!!).getDouble("latitude"), 0.0)
        bridge.startGpsWatch()
        fix(47.6)
        // The one-shot listener was used up by the first position, so only the watch delivers this
        // one.
        assertTrue(page.contains("47.6"))
        bridge.stopGpsWatch()
        fix(47.7)
        // After stopping, neither listener is active, so this position never reaches the page.
        assertFalse(page.contains("47.7"))
    }

    @Test
    fun gpsWithoutPermissionAsksAndGoesOnOnceGranted() {
        bridge.requestGps()
        // The bridge asks for fine location first, as withLocation lists it.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        // A first grant result of 0 equals PERMISSION_GRANTED, so the stored job runs.
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf(0))
        fix(47.5)
        assertTrue(page.contains("47.5"))
    }
}
