/*
 * Robolectric tests fill in SetupActivity's fields and press connect, then check the field errors,
 * the saved config and the activity started. pick stands in for the document picker. It registers
 * a stream for a content URI and delivers a RESULT_OK result pointing to that URI, so
 * onActivityResult reads the given bytes.
 */
package hu.quanodex.hangya

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val activity by lazy { Robolectric.setupActivity(SetupActivity::class.java) }
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun connect(host: String, port: String = "") {
        view<EditText>(R.id.hostInput).setText(host)
        view<EditText>(R.id.portInput).setText(port)
        view<View>(R.id.connectBtn).performClick()
    }

    private fun pick(bytes: ByteArray) {
        view<View>(R.id.loadCaBtn).performClick()
        val uri = Uri.parse("content://picked/ca.pem")
        // Registered before the result is delivered, so openInputStream finds the bytes.
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun badFieldShowsItsErrorAndGoodAddressIsSaved() {
        // A blank host is reported on the host field.
        connect(" ")
        assertEquals(activity.getString(R.string.setup_host_required), view<EditText>(R.id.hostInput).error)
        // Port 70000 is out of range, so the port field gets the error and nothing is saved or
        // started.
        connect("hangya.local", "70000")
        assertEquals(activity.getString(R.string.setup_port_invalid), view<EditText>(R.id.portInput).error)
        assertNull(ServerPrefs.load(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
        // With the switch off, the https scheme still selects HTTPS. The host is lowercased, the
        // explicit port is kept and the path is dropped.
        connect("https://Hangya.Local:9443/x")
        assertEquals(ServerConfig("hangya.local", 9443, true), ServerPrefs.load(activity))
        assertEquals(MainActivity::class.java.name, activity.startedClass())
    }

    @Test
    fun loadedCertificateIsPinnedOnlyWhenTrusted() {
        view<View>(R.id.advancedToggle).performClick()
        assertTrue(view<View>(R.id.advancedPanel).isShown)
        // Bytes that are not a certificate produce the failure status and keep the panel hidden.
        pick("nem tanúsítvány".toByteArray())
        assertTrue(text(R.id.caStatus).startsWith(activity.getString(R.string.setup_ca_fail)))
        assertFalse(view<View>(R.id.caPanel).isShown)
        pick(javaClass.getResource("/ca.pem")!!.readBytes())
        assertEquals(HangyaTrust.sha256Fingerprint(testCert("ca")), text(R.id.caFingerprint))
        connect("hangya.local")
        // With a certificate loaded but not trusted, connect stops at the toast and saves no
        // config.
        assertEquals(activity.getString(R.string.setup_ca_must_trust), ShadowToast.getTextOfLatestToast())
        assertNull(ServerPrefs.load(activity))
        view<CheckBox>(R.id.trustCaCheck).isChecked = true
        connect("hangya.local")
        assertEquals(testCert("ca"), ServerPrefs.loadCa(activity))
        // A fresh setup screen shows the pinned CA by its subject CN.
        val again = Robolectric.setupActivity(SetupActivity::class.java)
        assertEquals(again.getString(R.string.setup_ca_pinned, "Hangya CA"), again.findViewById<TextView>(R.id.caStatus)!!.text)
    }
}
