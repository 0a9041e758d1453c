/*
 * Collects the server address and an optional CA certificate, saves them, then opens MainActivity
 * and finishes. The certificate comes from the document picker through onActivityResult. It is
 * parsed into ca and shown with its subject and SHA-256 fingerprint. connect validates the inputs
 * with ServerPrefs.parseInput. If a certificate is loaded, it requires the trust checkbox and
 * saves the CA before the config.
 */
package hu.quanodex.hangya

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.security.cert.X509Certificate

/**
 * Request code that onActivityResult checks, so unrelated results are ignored.
 */
private const val PICK_CA = 1

/** Beállítás: a szerver címe és egy opcionálisan rögzített CA-tanúsítvány. */
class SetupActivity : Activity() {
    private var ca: X509Certificate? = null

    /**
     * Throws if the id is missing from the current layout.
     */
    private fun <T : View> view(id: Int) = findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        val advancedPanel = view<View>(R.id.advancedPanel)
        view<View>(R.id.advancedToggle).setOnClickListener {
            advancedPanel.visibility = if (advancedPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        view<View>(R.id.loadCaBtn).setOnClickListener {
            // Any MIME type may be picked; whether the file is a certificate is decided only by
            // parsing it.
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            startActivityForResult(pick, PICK_CA)
        }
        // Shows an already pinned CA on entry; without one, the status text stays as laid out.
        ServerPrefs.loadCa(this)?.let { view<TextView>(R.id.caStatus).text = getString(R.string.setup_ca_pinned, HangyaTrust.subjectCn(it)) }
        view<View>(R.id.connectBtn).setOnClickListener { connect() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick, missing data or another request code returns without changing
        // anything.
        val uri = data?.data.takeIf { requestCode == PICK_CA && resultCode == RESULT_OK } ?: return
        val status = view<TextView>(R.id.caStatus)
        // A failed parse sets ca back to null, so a certificate loaded earlier is dropped and its
        // panel is hidden.
        ca = try {
            contentResolver.openInputStream(uri)!!.use { HangyaTrust.parsePemOrDer(it.readBytes()) }
        } catch (e: Exception) {
            status.text = getString(R.string.setup_ca_fail) + "\n" + getString(R.string.setup_ca_fail_detail, e.message)
            null
        }
        view<View>(R.id.caPanel).visibility = if (ca == null) View.GONE else View.VISIBLE
        val cert = ca ?: return
        status.text = getString(R.string.setup_ca_loaded, HangyaTrust.subjectCn(cert))
        view<TextView>(R.id.caFingerprint).text = HangyaTrust.sha256Fingerprint(cert)
    }

    private fun connect() {
        val host = view<EditText>(R.id.hostInput)
        val port = view<EditText>(R.id.portInput)
        val config = ServerPrefs.parseInput(host.text.toString(), port.text.toString(), view<Switch>(R.id.httpsSwitch).isChecked)
            .getOrElse {
                // Only a failure whose message is "port" marks the port field; any other failure
                // is reported on the host field.
                if (it.message == "port") port.error = getString(R.string.setup_port_invalid)
                else host.error = getString(R.string.setup_host_required)
                return
            }
        // With no certificate loaded, any existing pin is left as it is.
        ca?.let {
            if (!view<CheckBox>(R.id.trustCaCheck).isChecked) {
                Toast.makeText(this, R.string.setup_ca_must_trust, Toast.LENGTH_LONG).show()
                return
            }
            ServerPrefs.saveCa(this, it)
        }
        // The config is saved after the CA, so MainActivity starts with both in place.
        ServerPrefs.save(this, config)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
