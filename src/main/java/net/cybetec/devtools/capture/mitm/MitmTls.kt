package net.cybetec.devtools.capture.mitm

import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** [SSLContext]s for the decrypt path: a server-side context over the
 *  minted leaf identity and a client-side context that validates
 *  certificates against the platform's default trust store. */
object MitmTls {

    private val EMPTY_PW = CharArray(0)

    /** Server-mode context over the minted leaf identity. */
    fun serverContext(chain: CertChain): SSLContext {
        // In-memory keystore created per call; nothing is written to disk.
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(null, null)
        ks.setKeyEntry("leaf", chain.privateKey, EMPTY_PW, chain.chain)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // Must be the same password the key entry was stored with, or init fails.
        kmf.init(ks, EMPTY_PW)
        return SSLContext.getInstance("TLS").apply {
            init(kmf.keyManagers, null, SecureRandom())
        }
    }

    /** Client-mode context initialized with the platform's default trust managers. */
    fun clientContext(): SSLContext =
        SSLContext.getInstance("TLS").apply {
            // Null trust managers make the context use the platform defaults, so upstream
            // certificates are checked against the system store.
            init(null, null, SecureRandom())
        }
}
