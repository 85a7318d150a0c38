package net.cybetec.devtools.capture.mitm

import javax.net.ssl.SSLEngine

/** Server-mode [SSLEngine] over a leaf identity. No client cert auth,
 *  HTTP/1.1 ALPN, TLSv1.2 only. */
object LocalTlsServer {

    /**
     * The only protocol enabled; clients that offer only TLSv1.3 fail the handshake.
     */
    private val SERVER_TLS = arrayOf("TLSv1.2")

    fun createServerEngine(chain: CertChain): SSLEngine {
        val engine = MitmTls.serverContext(chain).createSSLEngine()
        engine.useClientMode = false
        engine.wantClientAuth = false
        engine.needClientAuth = false
        // sslParameters returns a copy, so edits take effect only when assigned back below.
        val params = engine.sslParameters
        AlpnConfig.applyHttp11(params)
        // Set after the ALPN helper so this protocol list is the one that is applied.
        params.protocols = SERVER_TLS
        engine.sslParameters = params
        return engine
    }
}
