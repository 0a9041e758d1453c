package hu.quanodex.hangya

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Tanúsítvány segédeszközök: beolvasás, ujjlenyomat, összehasonlítás és
 * ellenőrzések a rögzített (pinned) tanúsítványhoz.
 */
object HangyaTrust {

    /** PEM vagy DER kódolású tanúsítvány beolvasása; a `CertificateFactory` mindkettőt kezeli. */
    @Throws(CertificateException::class)
    fun parsePemOrDer(bytes: ByteArray): X509Certificate {
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
    }

    /** Az X509Certificate DER tartalmából SHA-256 ujjlenyomat (hex, kettősponttal). */
    fun sha256Fingerprint(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        // Each byte becomes two uppercase hex digits, so a 32-byte digest gives 95 characters,
        // e.g. "0A:FF:…".
        return digest.joinToString(":") { "%02X".format(it) }
    }

    /** Egyezik-e két tanusítvány (DER bájtonként). */
    fun sameCert(a: X509Certificate, b: X509Certificate): Boolean =
        a.encoded.contentEquals(b.encoded)

    fun isCa(cert: X509Certificate): Boolean = try {
        // `basicConstraints` is -1 for a non-CA certificate and a path length of 0 or more for a
        // CA.
        cert.basicConstraints >= 0
    } catch (_: Exception) {
        false
    }

    fun isValidNow(cert: X509Certificate): Boolean = try {
        // Checked against the device clock; an expired or not-yet-valid certificate throws.
        cert.checkValidity()
        true
    } catch (_: Exception) {
        false
    }

    /**
     * A `leaf` azonos-e a `pinned` tanúsítvánnyal, vagy a `pinned` nyilvános
     * kulcsa írta-e alá.
     */
    fun signedByOrSame(leaf: X509Certificate, pinned: X509Certificate): Boolean {
        // Byte equality accepts the pinned certificate itself as leaf even when someone else
        // signed it, where `verify` below would fail.
        if (sameCert(leaf, pinned)) return true
        return try {
            // Checks only the signature; validity period and chain are not examined here.
            leaf.verify(pinned.publicKey)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A szerver tanúsítványa a [SslError]-ből.
     *  1) API 29+-on a `X509Certificate` közvetlenül (`getX509Certificate()`),
     *  2) egyébként a mentett bundle `x509-certificate` kulcsa → `CertificateFactory`.
     */
    fun certFromSslError(error: SslError): X509Certificate? {
        val ssl = error.certificate ?: return null
        // `getX509Certificate()` exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ssl.x509Certificate?.let { return it }
        }
        val bytes = SslCertificate.saveState(ssl)
            .getByteArray("x509-certificate")
            ?: return null
        // Unparseable bytes give null rather than an exception.
        return runCatching {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
        }.getOrNull()
    }

    /** Felhasználóbarát gazda-leírás (CN= …). */
    fun subjectCn(cert: X509Certificate): String {
        val dn = cert.subjectX500Principal?.name ?: ""
        // Takes the first "CN=" part, case-insensitively, e.g. "CN=hangya.local,O=X" →
        // "hangya.local"; with no or empty CN the whole DN is returned.
        return dn.split(',')
            .map { it.trim() }
            .firstOrNull { it.startsWith("CN=", true) }
            ?.substringAfter('=')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: dn
    }
}
