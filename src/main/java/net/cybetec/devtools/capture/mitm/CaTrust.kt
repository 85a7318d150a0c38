package net.cybetec.devtools.capture.mitm

import android.content.Intent
import android.provider.Settings
import android.security.KeyChain
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

/**
 * Builders for the entry points that hand the user the capture CA: KeyChain's install intent
 * primed with the CA certificate, and plain Security Settings for a manual install.
 */
object CaTrust {

    /**
     * Holds a ByteArray, so the generated equals and hashCode compare der by reference, not by
     * content.
     */
    data class InstallExtras(
        /** Shown to the user by the install picker. */
        val name: String,
        /** DER-encoded CA certificate. */
        val der: ByteArray,
    )

    /**
     * Passed as KeyChain.EXTRA_NAME, which is the label the user sees in the install picker.
     */
    const val CA_DISPLAY_NAME = "Tanvale DevTools CA"

    /** Pure mapping: CA cert -> the install extras (display name + DER). */
    @Throws(CertificateEncodingException::class)
    fun installExtras(cert: X509Certificate): InstallExtras {
        val der = CaExporter.toDer(cert)
        return InstallExtras(CA_DISPLAY_NAME, der)
    }

    /** KeyChain's install intent primed with the CA's DER and display name. */
    @Throws(CertificateEncodingException::class)
    fun installIntent(cert: X509Certificate): Intent {
        // Built through installExtras, so the intent and the pure mapping always carry the same
        // name and DER.
        val extras = installExtras(cert)
        return KeyChain.createInstallIntent().apply {
            putExtra(KeyChain.EXTRA_CERTIFICATE, extras.der)
            putExtra(KeyChain.EXTRA_NAME, extras.name)
        }
    }

    /** Plain Security Settings, for a manual CA install. */
    fun securitySettingsIntent(): Intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
}
