package hu.quanodex.hangya

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.cert.X509Certificate

/** A szerver-cím (host:port + sémajelző) perzisztens tárolása a telefonon. */
object ServerPrefs {
    private const val PREFS = "hangya.server"
    private const val KEY_HOST = "host"
    private const val KEY_PORT = "port"
    private const val KEY_HTTPS = "https"

    fun load(context: Context): ServerConfig? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank host means no configuration, which `hasConfig` relies on.
        val host = sp.getString(KEY_HOST, null)?.trim().orEmpty()
        if (host.isEmpty()) return null
        // A stored host without port or https flag reads as port 8080 over http.
        return ServerConfig(
            host = host,
            port = sp.getInt(KEY_PORT, 8080),
            https = sp.getBoolean(KEY_HTTPS, false)
        )
    }

    fun save(context: Context, config: ServerConfig) {
        // `apply()` writes to disk asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOST, config.host)
            .putInt(KEY_PORT, config.port)
            .putBoolean(KEY_HTTPS, config.https)
            .apply()
    }

    /**
     * A beviteli mezőkből szerver-címet képez, tolerálva a gyakori elírásokat.
     *  - Üres port: a sémára jellemző alapértelmezés (https → 8443, egyébként → 8080).
     *  - Sémát ("http://", "https://") és portot (":8080" a host mező végén) is
     *    beírhat a host mezőbe — ezeket szétválasztja.
     *  - Levágja a szóközöket és a séma nélküli cím utáni útvonalat (".../path").
     *  - A host-ot kisbetűssé alakítja.
     */
    fun parseInput(rawHost: String, rawPort: String, https: Boolean): Result<ServerConfig> {
        var hostIn = rawHost.trim()
        var portIn = rawPort.trim().toIntOrNull()
        var httpsIn = https

        // Sémával megadott cím: URI-ként bontjuk szét
        if (hostIn.contains("://") || hostIn.startsWith("http:", true) || hostIn.startsWith(
                "https:",
                true
            )
        ) {
            val u = runCatching { Uri.parse(if (hostIn.contains("://")) hostIn else "http://$hostIn") }
                .getOrNull()
            if (u != null) {
                // A scheme typed into the host field overrides the checkbox, and a port in the URI
                // overrides the port field; `u.port` is -1 when absent.
                if (u.scheme.equals("https", true)) httpsIn = true
                if (u.scheme.equals("http", true)) httpsIn = false
                u.host?.let { hostIn = it }
                if (u.port > 0) portIn = u.port
            }
        } else if (hostIn.contains('/')) {
            hostIn = hostIn.substringBefore('/').trim()
        }

        // Host "192.168.0.15:8080" formátumban — válasszuk ketté
        if (hostIn.contains(':') && !hostIn.startsWith('[')) {
            val idx = hostIn.lastIndexOf(':')
            val maybePort = hostIn.substring(idx + 1).toIntOrNull()
            if (maybePort != null) {
                hostIn = hostIn.substring(0, idx)
                portIn = maybePort
            }
        }

        val host = hostIn.trim().trimStart('/').lowercase()
        if (host.isEmpty()) return Result.failure(IllegalArgumentException("host"))
        // These defaults differ from the 443/80 that `origin()` omits, so a defaulted port always
        // appears in the URL.
        val port = portIn ?: if (httpsIn) 8443 else 8080
        // Applied after defaults, so a typed "0" or "70000" is rejected; the message names the
        // failing field.
        if (port !in 1..65535) return Result.failure(IllegalArgumentException("port"))
        return Result.success(ServerConfig(host = host, port = port, https = httpsIn))
    }

    fun hasConfig(context: Context): Boolean = !load(context)?.host.isNullOrBlank()

    /** A rögzített CA-tanúsítvány DER bájtjai az alkalmazás saját tárhelyén. */
    private fun caFile(context: Context) = File(context.filesDir, "pinned_ca.der")

    fun loadCa(context: Context): X509Certificate? =
        caFile(context).takeIf { it.exists() }?.let { HangyaTrust.parsePemOrDer(it.readBytes()) }

    fun saveCa(context: Context, cert: X509Certificate) = caFile(context).writeBytes(cert.encoded)
}
