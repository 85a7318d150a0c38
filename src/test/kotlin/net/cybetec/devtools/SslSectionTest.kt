/*
 * Runs the Settings SSL jobs through a real AppViewModel in the order the screen offers them: the
 * decrypt switch, the user-CA install intent, the root probe, and the system-wide CA install. A
 * directory under CYBETEC_STANDIN_ROOT acts as the rooted phone's system CA store and is seeded
 * with a different CA, so the probe sees root but reports the engine's CA as untrusted. The
 * install then adds the engine CA under its old-style subject-hash name, and the store is checked
 * on disk.
 */
package net.cybetec.devtools

import android.app.Application
import android.security.KeyChain
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import net.cybetec.devtools.capture.mitm.CaMaterialStore
import net.cybetec.devtools.capture.mitm.MitmCapability
import net.cybetec.devtools.capture.mitm.PrefsDecryptPumpStore
import net.cybetec.devtools.capture.root.SystemCaInstaller
import net.cybetec.devtools.capture.tun.CaptureServiceLocator
import net.cybetec.devtools.capture.waitFor
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings SSL section's jobs as AppViewModel runs them: decrypt switch, user-CA install, root tier. */
@RunWith(RobolectricTestRunner::class)
class SslSectionTest {
    @Test fun decryptSwitchUserCaAndTheRootTier() {
        StandInBackend.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The rooted phone's system store, holding another CA.
        val phoneStore = File(System.getenv("CYBETEC_STANDIN_ROOT"), "system/etc/security/cacerts")
        // Deletes the etc directory that holds the store, which clears anything an earlier run
        // installed.
        phoneStore.parentFile!!.parentFile!!.deleteRecursively()
        phoneStore.mkdirs()
        val otherCa = CaMaterialStore(File("src/test/resources/origin-ca")).load()!!.cert
        // Names the file the way the installer does (subject hash plus ".0", in PEM), so the
        // seeded file is a well-formed entry that simply holds a different CA.
        File(phoneStore, SystemCaInstaller.subjectHashOld(otherCa) + ".0").writeText(SystemCaInstaller.toPem(otherCa))
        val vm = AppViewModel(app)

        vm.setDecryptPump(true)
        // The switch sets a process-wide flag and also persists the choice.
        assertTrue(MitmCapability.decryptPumpEnabled)
        assertTrue("kept for the next start", PrefsDecryptPumpStore(app).load())

        // The user-CA install hands over the very CA the capture engine signs its leaves with.
        val intent = runBlocking { vm.caInstallIntent() }!!
        val engineCa = CaptureServiceLocator.dependencies!!.caStore(app).load()!!.cert
        // Compares DER encodings, so the intent must carry the same certificate the engine signs
        // with, not just an equal subject.
        assertArrayEquals(engineCa.encoded, intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))

        vm.refreshRootTier()
        // waitFor polls until the block returns a state, here the first one with the probe
        // finished.
        val probed = waitFor { vm.state.value.takeIf { it.rootTierChecked } }
        assertTrue(probed.rootAvailable)
        assertFalse(probed.systemCaTrusted)

        vm.installSystemCa()
        // Waits for both trusted and no longer installing, so the message below is final.
        val installed = waitFor { vm.state.value.takeIf { it.systemCaTrusted && !it.systemCaInstalling } }
        val name = SystemCaInstaller.subjectHashOld(engineCa) + ".0"
        assertEquals("CA installed system-wide as $name (until reboot)", installed.systemCaMessage)
        assertTrue(File(phoneStore, name).exists())
    }
}
