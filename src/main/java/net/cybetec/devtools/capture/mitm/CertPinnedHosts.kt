package net.cybetec.devtools.capture.mitm

/**
 * Hosts whose clients are known to pin certificates, so a spoofed chain would fail their
 * handshake. A host matches exactly or by label-boundary suffix. Not exhaustive.
 */
object CertPinnedHosts {
    // Hosts matched exactly.
    val EXACT = setOf(
        // Apple OCSP / CRL / certificate validation.
        "pkis.apple.com",
        "ocsp.apple.com", "ocsp2.apple.com",
        "crl.apple.com", "crl3.apple.com", "crl4.apple.com",
        "valid.apple.com", "ppq.apple.com",
        // Certificate authority OCSP / CRL.
        "ocsp.digicert.com", "crl3.digicert.com", "crl4.digicert.com",
        // Google PKI endpoints.
        "pki.goog", "ocsp.pki.goog", "crl.pki.goog",
        // Mobile push + Google Play services check-in.
        "mtalk.google.com",
        "android.clients.google.com",
    )

    // Label-boundary suffixes: the leading dot keeps a match on a label boundary.
    val SUFFIXES = listOf(".tanvale.example", ".tanvale-dev.example", ".pki.goog", ".mtalk.google.com")

    fun isPinned(host: String): Boolean {
        // Trim and lowercase so " OCSP.Apple.com " matches. Blank input never matches.
        val normalized = host.trim().lowercase()
        if (normalized.isEmpty()) return false
        if (normalized in EXACT) return true
        // A suffix needs the leading dot, so "x.pki.goog" matches. A bare apex such as
        // "tanvale.example" matches only if it is in EXACT.
        return SUFFIXES.any { normalized.endsWith(it) }
    }
}
