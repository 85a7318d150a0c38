/*
 * Covers three paths under Robolectric. AndroidCaptureNotifier builds and posts the foreground
 * notification from a CaptureActivityState. FcmTokenRegistrar sends a new Firebase token to the
 * push_tokens table using the paired device JWT, and PushTokenDeregister removes it.
 * CybetecFirebaseMessagingService hands data messages to the AppPushRouter held in PushServices.
 * PushServices is shared mutable state, so each test assigns the registrar or handler it needs
 * before calling the service.
 */
package net.cybetec.devtools.notify

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import net.cybetec.devtools.core.i18n.Localizer
import net.cybetec.devtools.data.DeviceCredentials
import net.cybetec.devtools.data.DeviceJwtStore
import net.cybetec.devtools.push.AppPushRouter
import net.cybetec.devtools.realtime.pairedDeviceJwt
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyAndPushTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test fun captureNotificationShowsLocalizedStatusDeviceAndState() {
        // Translates only the VPN status key, substituting the count argument; any other key is
        // returned unchanged.
        val german = object : Localizer {
            override fun t(key: String, args: Map<String, Any?>) =
                if (key == "android.notify.status.vpn") "Erfasse ${args["count"]} Anfragen" else key
        }
        val stop = PendingIntent.getBroadcast(app, 0, Intent("stop"), PendingIntent.FLAG_IMMUTABLE)
        val notifier = AndroidCaptureNotifier(app, german, CaptureNotifierConfig(stopActionIntent = stop))
        // A VPN-mode state with 12 captured entries; var because the test later replaces it with
        // the idle state.
        var state = CaptureActivityState(ConnectionMode.VPN, "Pixel 8", entriesCaptured = 12)

        notifier.ensureChannels()
        val shown = notifier.buildNotification(state)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // ensureChannels registers the capture and alerts channels; sorting both sides makes the
        // check independent of registration order.
        assertEquals(listOf(CaptureNotifications.CAPTURE_CHANNEL_ID, CaptureNotifications.ALERTS_CHANNEL_ID).sorted(),
            manager.notificationChannels.map { it.id }.sorted())
        assertEquals(CaptureNotifications.CAPTURE_CHANNEL_ID, shown.channelId)
        assertEquals("Erfasse 12 Anfragen", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Pixel 8", shown.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Turn off", shown.actions.single().title)

        // The idle state is posted through update and read back from the shadow manager by
        // FOREGROUND_NOTIFICATION_ID: it says Capture off, is dismissible and has no stop action.
        state = CaptureActivityState.idle("Pixel 8")
        notifier.update(state)
        val posted = shadowOf(manager).getNotification(CaptureNotifications.FOREGROUND_NOTIFICATION_ID)
        assertEquals("Capture off", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(0, posted.flags and Notification.FLAG_ONGOING_EVENT)
        assertNull(posted.actions)
    }

    @Test fun pushTokenIsRegisteredWithTheDeviceJwtAndClearedAtSignOut() {
        StandInBackend.ensureStarted()
        val uuid = UUID.randomUUID().toString()
        // Installed before DeviceJwtStore is created and written to below.
        AndroidKeyStoreStandIn.install()
        val store = DeviceJwtStore(app)
        // Expiry is set an hour ahead so the stored credentials have not expired when the
        // registrar reads them.
        store.write(DeviceCredentials(pairedDeviceJwt(uuid), "jti", uuid, Instant.now().plusSeconds(3600)))
        assertNull(FcmToken.current())
        PushServices.registrar = FcmTokenRegistrar(JwtStoreTokenSource(store), SupabasePushRpcSender())
        // The test polls the push_tokens table below rather than asserting at once, as the row may
        // be written after onNewToken returns.
        CybetecFirebaseMessagingService().onNewToken("fcm-token-1")
        fun row() = StandInBackend.rows("push_tokens").firstOrNull { it["device_uuid"] == JsonPrimitive(uuid) }
        val end = System.currentTimeMillis() + 5_000
        // Checks every 20 ms for up to 5 s; if the row never appears, row() stays null and the
        // next assertion fails.
        while (row() == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(JsonPrimitive("fcm-token-1"), row()?.get("token"))

        // deregisterCurrentDevice must report true, and the row for this device uuid must be gone
        // afterwards.
        assertTrue(PushTokenDeregister(JwtStoreTokenSource(store), SupabasePushRpcSender()).deregisterCurrentDevice())
        assertNull(row())
    }

    @Test fun pushCommandsReachTheirHooks() {
        val calls = mutableListOf<String>()
        // Each hook appends a tag, so the final list shows which commands reached a hook and in
        // what order.
        PushServices.messageHandler = AppPushRouter(
            onVpnOff = { calls += "stop" },
            onVpnOnOrToggle = { calls += "start" },
            onUnpair = { calls += "unpair" },
            onBuildAvailable = { calls += "update-check" },
            onPacProbe = { calls += "pac-probe" },
            onDeepLink = { calls += "link $it" },
        )
        val service = CybetecFirebaseMessagingService()
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("app@fcm.test").setData(mapOf(*data)).build())
        // busybro-message and bogus reach none of these hooks, and neither does the empty push
        // below, so they add nothing to calls.
        listOf("vpn-off", "vpn-on", "vpn-toggle", "unpair", "build-available", "pac-probe", "busybro-message", "bogus")
            .forEach { push("command" to it) }
        push("command" to "open-sheet", "url" to "cybetec://sheet/rules")
        push()
        // vpn-on and vpn-toggle both go to onVpnOnOrToggle, so start appears twice, and open-sheet
        // passes its url to onDeepLink.
        assertEquals(listOf("stop", "start", "start", "unpair", "update-check", "pac-probe", "link cybetec://sheet/rules"), calls)
    }
}
