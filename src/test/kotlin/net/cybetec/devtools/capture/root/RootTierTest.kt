/*
 * Exercises the root tier through the su on PATH and a system/etc/security/cacerts tree under the
 * directory named by CYBETEC_STANDIN_ROOT. phoneStore rebuilds that tree before each test with
 * only the fixture certificate in it, filed as its old-style subject hash plus .0, which is the
 * name trust checks look for. The install test then provisions a new CA and expects
 * SystemCaInstaller to add it next to the fixture.
 */
package net.cybetec.devtools.capture.root

import java.io.File
import java.nio.file.Files
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import net.cybetec.devtools.capture.mitm.CaMaterialStore
import net.cybetec.devtools.capture.mitm.CaProvisioner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Root probe, system trust and the until-reboot install, through the stand-in su (stubs/root/su) on PATH. */
class RootTierTest {
    // An openssl-made certificate; `openssl x509 -noout -subject_hash_old` prints 714a3f4f for it.
    private val fixture = CertificateFactory.getInstance("X.509").generateCertificate(
        """
-----BEGIN CERTIFICATE-----
MIIBojCCAUegAwIBAgIUBud0K9cfeLqJ21iuhn6N4iWUedswCgYIKoZIzj0EAwIw
JjEVMBMGA1UEAwwMSGFzaCBGaXh0dXJlMQ0wCwYDVQQKDARUZXN0MB4XDTI2MTIx
NjEyMzMzOFoXDTM2MTIxMzEyMzMzOFowJjEVMBMGA1UEAwwMSGFzaCBGaXh0dXJl
MQ0wCwYDVQQKDARUZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEL/mCH/e3
tM4vLwIxerT54qSUN0ltfIEueWFC5E4lSkyCHFkxtIcgprqebxfL2don+yXv/GMq
6YNuI5O9T5AQ3qNTMFEwHQYDVR0OBBYEFGW/OtLjXdWM1RkDzbJfQTN6efGIMB8G
A1UdIwQYMBaAFGW/OtLjXdWM1RkDzbJfQTN6efGIMA8GA1UdEwEB/wQFMAMBAf8w
CgYIKoZIzj0EAwIDSQAwRgIhAPsIA6s752eYJStedJG9sqHN7CZ6erUHoUjZhxHz
7tpiAiEAgQEv+aiWzGB4BzqjOfEq06cVyG8sR2SR6i95MT3QbtM=
-----END CERTIFICATE-----
        """.trimIndent().byteInputStream(),
    ) as X509Certificate
    /**
     * The cacerts directory rebuilt in phoneStore.
     */
    private lateinit var store: File

    @Before fun phoneStore() {
        // Deleted first, so a CA installed by an earlier test does not remain.
        val root = File(System.getenv("CYBETEC_STANDIN_ROOT")).apply { deleteRecursively() }
        store = File(root, "system/etc/security/cacerts").apply { mkdirs() }
        // The fixture is stored as PEM under its hash name with the .0 suffix.
        File(store, "714a3f4f.0").writeText(SystemCaInstaller.toPem(fixture))
    }

    @Test fun subjectHashOldMatchesOpenssl() = assertEquals("714a3f4f", SystemCaInstaller.subjectHashOld(fixture))

    @Test fun installsTheCaSystemWideThroughSu() {
        // A new CA in a temp directory, so it is absent from cacerts until it is installed.
        val ca = CaProvisioner(CaMaterialStore(Files.createTempDirectory("ca").toFile())).ensureLocalDevCa().cert
        val root = RootAccess()
        val installer = SystemCaInstaller(root)
        assertTrue(root.isRootAvailable())
        assertTrue(installer.isCaSystemTrusted(fixture))
        assertFalse(installer.isCaSystemTrusted(ca))

        // A separate temp directory is passed as scratch space.
        val result = installer.installSystemCa(ca, Files.createTempDirectory("scratch").toFile())
        val name = SystemCaInstaller.subjectHashOld(ca) + ".0"
        assertEquals("CA installed system-wide as $name (until reboot)", result.reason)
        // Exactly two files afterwards: the install adds the new CA and leaves the fixture in
        // place.
        assertEquals(setOf("714a3f4f.0", name), store.list()!!.toSet())
        assertTrue(installer.isCaSystemTrusted(ca))
        assertTrue(installer.isCaSystemTrusted(fixture))
    }

    @Test fun tiersFollowRootAndTrust() {
        // Root alone only makes the system-wide tier available; it becomes active once the CA is
        // also system-trusted.
        assertEquals(DecryptTier.USER_CERT_ONLY, DecryptTierState.derive(rootAvailable = false, systemCaTrusted = false))
        assertEquals(DecryptTier.SYSTEM_WIDE_AVAILABLE, DecryptTierState.derive(rootAvailable = true, systemCaTrusted = false))
        assertEquals(DecryptTier.SYSTEM_WIDE_ACTIVE, DecryptTierState.derive(rootAvailable = true, systemCaTrusted = true))
    }
}
