/*
 * Checks that DeviceJwtStore keeps credentials encrypted in SharedPreferences under a master key
 * in the Android Keystore, that a second instance reads them back, that isPaired honours expiry,
 * and that clear() drops the credentials but keeps the device uuid.
 */
package net.cybetec.devtools.data

import android.content.Context
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import java.time.Instant
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceJwtStoreTest {
    @Test
    fun credentialsLiveEncryptedAndClearKeepsTheIdentity() {
        AndroidKeyStoreStandIn.install()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val store = DeviceJwtStore(ctx)
        val uuid = store.deviceUuid
        // A fresh store has no credentials, so it is unpaired.
        assertFalse(store.isPaired())
        store.write(DeviceCredentials("tok.en.sig", "jti-1", uuid, Instant.now().plusSeconds(3600)))

        // A second instance over the same file reads the same values back.
        val again = DeviceJwtStore(ctx)
        // Rebuilt from the same context, the store finds the credentials and the uuid that were
        // written earlier.
        assertTrue(again.isPaired())
        assertEquals("tok.en.sig", again.read()?.token)
        assertEquals(uuid, again.deviceUuid)
        // The master key sits in the (stand-in) Android Keystore and nothing is stored in plain text.
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS))
        // Reads the raw entries of the cybetec_device preferences file.
        val raw = ctx.getSharedPreferences("cybetec_device", Context.MODE_PRIVATE).all
        assertFalse(raw.isEmpty())
        // No key mentions jwt and no value contains the token text, so the entries hold only
        // encrypted forms.
        assertFalse(raw.keys.any { "jwt" in it } || raw.values.any { "tok.en.sig" in it.toString() })

        // Credentials that expired a second ago are still stored but are not counted as paired.
        again.write(DeviceCredentials("t", "j", uuid, Instant.now().minusSeconds(1)))
        assertFalse(again.isPaired())
        again.clear()
        assertNull(again.read())
        // clear() keeps the device uuid, so re-pairing reuses the same identity.
        assertEquals(uuid, again.deviceUuid)
    }
}
