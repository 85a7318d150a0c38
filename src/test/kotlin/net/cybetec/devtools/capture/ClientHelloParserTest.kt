/*
 * Checks ClientHelloParser against a TLS ClientHello assembled byte by byte. Small writers emit
 * big-endian integers, and block wraps any content in a 1-, 2- or 3-byte length prefix.
 * clientHello nests such blocks into a handshake record with SNI and optional ALPN. One test reads
 * the complete hello. The other feeds truncated input, a hello without ALPN and plain HTTP bytes.
 */
package net.cybetec.devtools.capture

import java.io.ByteArrayOutputStream
import net.cybetec.devtools.capture.tls.ClientHelloParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientHelloParserTest {
    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so u16(0x0303) writes 03 03 and u24
     * adds the top byte first.
     */
    private fun ByteArrayOutputStream.u8(v: Int) = write(v)
    private fun ByteArrayOutputStream.u16(v: Int) { write(v shr 8); write(v) }
    private fun ByteArrayOutputStream.u24(v: Int) { write(v shr 16); u16(v) }
    /**
     * Prefixes the body with its size, so block(2) around "h2" gives 00 02 'h' '2'. Any lenBytes
     * other than 1 or 2 uses a 3-byte prefix.
     */
    private fun block(lenBytes: Int, body: ByteArrayOutputStream.() -> Unit): ByteArray {
        val inner = ByteArrayOutputStream().apply(body).toByteArray()
        return ByteArrayOutputStream().apply {
            if (lenBytes == 1) u8(inner.size) else if (lenBytes == 2) u16(inner.size) else u24(inner.size)
            write(inner)
        }.toByteArray()
    }

    /** A TLS 1.3 ClientHello laid out as RFC 8446 §4.1.2 gives it, with SNI and ALPN extensions. */
    private fun clientHello(host: String, alpn: List<String>): ByteArray {
        val extensions = block(2) {
            u16(0x0000) // server_name
            // Extension data, then the server name list, then name type 0, then the host as a
            // 2-byte-length string.
            write(block(2) { write(block(2) { u8(0); write(block(2) { write(host.toByteArray()) }) }) })
            if (alpn.isNotEmpty()) {
                u16(0x0010) // application_layer_protocol_negotiation
                // The ALPN list holds each protocol name behind a 1-byte length.
                write(block(2) { write(block(2) { alpn.forEach { write(block(1) { write(it.toByteArray()) }) } }) })
            }
        }
        val hello = block(3) {
            // Legacy version 0x0303, a 32-byte random of 0 to 31, a 32-byte session id of sevens,
            // two cipher suites and a single null compression method.
            u16(0x0303); write(ByteArray(32) { it.toByte() })
            write(block(1) { write(ByteArray(32) { 7 }) })
            write(block(2) { u16(0x1301); u16(0x1302) })
            write(block(1) { u8(0) })
            write(extensions)
        }
        // Record type 22 with version 0x0301. Inside sit handshake type 1 and the 3-byte-length
        // hello.
        return ByteArrayOutputStream().apply { u8(22); u16(0x0301); write(block(2) { u8(1); write(hello) }) }.toByteArray()
    }

    @Test fun sniAndAlpnComeOutOfAClientHello() {
        val hello = clientHello("api.example.test", listOf("h2", "http/1.1"))
        assertTrue(ClientHelloParser.tlsRecordComplete(hello))
        assertEquals("api.example.test", ClientHelloParser.extractSni(hello))
        assertEquals(listOf("h2", "http/1.1"), ClientHelloParser.extractAlpnProtocols(hello))
    }

    @Test fun partialOrForeignBytesAreHandled() {
        val hello = clientHello("api.example.test", emptyList())
        // One byte short of the record is reported as incomplete.
        assertFalse(ClientHelloParser.tlsRecordComplete(hello, hello.size - 1))
        // With only 60 bytes visible, the cut falls inside the session id: 5 record + 4 handshake
        // + 2 version + 32 random = 43, and the session id runs to 76. No SNI is found.
        assertNull(ClientHelloParser.extractSni(hello, 60))
        // A hello without the ALPN extension yields an empty list, not null.
        assertEquals(emptyList<String>(), ClientHelloParser.extractAlpnProtocols(hello))
        val http = "GET / HTTP/1.1\r\n".toByteArray()
        // Bytes that are not a TLS handshake count as complete, so they are not held back waiting
        // for more. They have no SNI.
        assertTrue(ClientHelloParser.tlsRecordComplete(http))
        assertNull(ClientHelloParser.extractSni(http))
    }
}
