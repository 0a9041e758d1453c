package hu.quanodex.hangya

/** Szerver-cím; URL-összeállítás. */
data class ServerConfig(
    val host: String,   // pl. "192.168.0.15" vagy "hangya.example"
    val port: Int,      // pl. 8080 vagy 80/443
    val https: Boolean  // http/https séma választó
) {
    /** pl. `http://host:8080` vagy `https://host` (a séma alapportja esetén a port elhagyva). */
    fun origin(): String {
        val scheme = if (https) "https" else "http"
        val defaultPort = if (https) 443 else 80
        return if (port == defaultPort) "$scheme://$host" else "$scheme://$host:$port"
    }

    /** A szerver gyökerének címe. */
    fun baseUrl(): String = origin() + "/"
}
