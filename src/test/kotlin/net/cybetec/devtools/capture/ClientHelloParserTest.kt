package net.cybetec.devtools.capture

import java.nio.ByteBuffer
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import net.cybetec.devtools.capture.tls.ClientHelloParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientHelloParserTest {
    /** A real ClientHello, as the JDK's TLS client writes it (Robolectric may put Conscrypt first). */
    private fun clientHello(alpn: Array<String>): ByteArray {
        val engine = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, null, null) }
            .createSSLEngine("api.example.test", 443)
        engine.useClientMode = true
        engine.sslParameters = engine.sslParameters.apply {
            serverNames = listOf(SNIHostName("api.example.test"))
            applicationProtocols = alpn
        }
        val out = ByteBuffer.allocate(engine.session.packetBufferSize)
        engine.wrap(ByteBuffer.allocate(0), out)
        return out.array().copyOf(out.position())
    }

    @Test fun sniAndAlpnComeOutOfARealClientHello() {
        val hello = clientHello(arrayOf("h2", "http/1.1"))
        assertTrue(ClientHelloParser.tlsRecordComplete(hello))
        assertEquals("api.example.test", ClientHelloParser.extractSni(hello))
        assertEquals(listOf("h2", "http/1.1"), ClientHelloParser.extractAlpnProtocols(hello))
    }

    @Test fun partialOrForeignBytesAreHandled() {
        val hello = clientHello(emptyArray())
        assertFalse(ClientHelloParser.tlsRecordComplete(hello, hello.size - 1))
        assertNull(ClientHelloParser.extractSni(hello, 60))
        assertEquals(emptyList<String>(), ClientHelloParser.extractAlpnProtocols(hello))
        val http = "GET / HTTP/1.1\r\n".toByteArray()
        assertTrue(ClientHelloParser.tlsRecordComplete(http))
        assertNull(ClientHelloParser.extractSni(http))
    }
}
