/*
 * Hosts the saved server's web UI. With no saved config it hands over to setup and finishes.
 * Otherwise it wires the retry and change-server buttons, enables JavaScript and DOM storage,
 * registers the HangyaNative bridge and loads the base URL. Client shows the progress bar while a
 * page loads, injects NativeInject.JS after each finished page and shows load errors on the error
 * panel. TLS errors are settled by the pinned CA: if one is saved, the certificate must be signed
 * by it or equal it. If none is saved, the user is asked, and trusting saves the certificate as
 * the pin, so later errors pass without a dialog.
 */
package hu.quanodex.hangya

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

/** A szerver webes felülete a `HangyaNative` híddal és a TLS-ellenőrzéssel. */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: View
    private lateinit var errorPanel: View
    private lateinit var bridge: HangyaNative

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view or bridge is set up, so the lateinit fields remain uninitialised
        // in this finishing activity.
        if (!ServerPrefs.hasConfig(this)) return openSetup()
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.webView)!!
        progressBar = findViewById<View>(R.id.progressBar)!!
        errorPanel = findViewById<View>(R.id.errorPanel)!!
        findViewById<View>(R.id.retryBtn)!!.setOnClickListener {
            errorPanel.visibility = View.GONE
            webView.reload()
        }
        findViewById<View>(R.id.changeServerBtn)!!.setOnClickListener { openSetup() }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        bridge = HangyaNative(this, webView)
        webView.addJavascriptInterface(bridge, "HangyaNative")
        webView.webViewClient = Client()
        // The !! relies on hasConfig having just returned true.
        webView.loadUrl(ServerPrefs.load(this)!!.baseUrl())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        bridge.onPermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)

    private fun openSetup() {
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }

    private fun showError(message: String) {
        findViewById<TextView>(R.id.errorText)!!.text = message
        errorPanel.visibility = View.VISIBLE
    }

    private fun refuse(handler: SslErrorHandler, message: Int) {
        // Cancelling makes the load fail. The reason is then shown on the same panel that load
        // errors use.
        handler.cancel()
        showError(getString(message))
    }

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            progressBar.visibility = View.GONE
            // Runs after every finished page, reloads included, so the bridge wrapper is present
            // on each page.
            view.evaluateJavascript(NativeInject.JS, null)
        }

        // Since API 23 WebViewClient hands on only the main frame's errors to this form.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
            showError(getString(R.string.error_load, description))

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // A certificate that cannot be read is refused without asking the user.
            val cert = HangyaTrust.certFromSslError(error) ?: return refuse(handler, R.string.ssl_unreadable)
            val pinned = ServerPrefs.loadCa(this@MainActivity)
            if (pinned != null) {
                // Once a pin exists the user is never asked again. For example, with the CA
                // pinned, a leaf it signed proceeds, while any other certificate is cancelled.
                if (HangyaTrust.signedByOrSame(cert, pinned)) handler.proceed() else refuse(handler, R.string.ssl_mismatch)
                return
            }
            val kind = if (HangyaTrust.isCa(cert)) R.string.ssl_kind_ca else R.string.ssl_kind_leaf
            var body = getString(R.string.ssl_tofu_body, HangyaTrust.subjectCn(cert), getString(kind), HangyaTrust.sha256Fingerprint(cert))
            // Expiry and host-mismatch warnings only add text to the question; they do not stop
            // the user from trusting.
            if (!HangyaTrust.isValidNow(cert)) body += "\n\n" + getString(R.string.ssl_expired)
            if (error.hasError(SslError.SSL_IDMISMATCH)) body += "\n\n" + getString(R.string.ssl_wrong_host)
            // The dialog cannot be cancelled, so the handler always receives exactly one answer,
            // proceed or cancel.
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.ssl_tofu_title)
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(R.string.ssl_trust) { _, _ ->
                    ServerPrefs.saveCa(this@MainActivity, cert)
                    // The pin is saved before proceeding, so the next TLS error takes the pinned
                    // branch above.
                    handler.proceed()
                }
                .setNegativeButton(R.string.ssl_reject) { _, _ -> refuse(handler, R.string.ssl_rejected) }
                .show()
        }
    }
}
