package net.cybetec.devtools.capture.mitm

import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import org.bouncycastle.cert.CertIOException
import org.bouncycastle.operator.OperatorCreationException

/**
 * Leaf-certificate generation for the MITM engine.
 *
 * One leaf keypair per generator: every leaf is minted by [LeafCertMinter] under that key
 * and signed by the capture CA ([CaMaterial]).
 */
class CertificateGenerator private constructor(
    private val minter: LeafCertMinter,
    val leafKeyPair: KeyPair,
    val caCert: X509Certificate,
) {
    /** The leaf for [host], its chain (leaf then CA cert) and the leaf's private key. */
    @Throws(CertificateException::class, CertIOException::class, OperatorCreationException::class)
    fun identityFor(host: String): CertChain {
        // May throw the declared certificate, IO or operator exceptions. In that case no CertChain
        // is built.
        val leaf = minter.identityFor(host)
        // Every host gets the same leafKeyPair private key. Only the leaf certificate differs per
        // host.
        return CertChain(leaf, arrayOf(leaf, caCert), leafKeyPair.private)
    }

    companion object {
        /**
         * Mints every leaf under the capture CA from [material], with a freshly generated
         * leaf keypair.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun create(material: CaMaterial): CertificateGenerator {
            // Each create call makes a new keypair, so leaves from different generators never
            // share a key.
            val provider = MitmKeyProvider.generate()
            // The minter gets only the public half of the leaf key. The private half stays here
            // for CertChain.
            return CertificateGenerator(
                LeafCertMinter(material.cert, material.key, provider.keyPair.public),
                provider.keyPair,
                material.cert,
            )
        }

    }
}
