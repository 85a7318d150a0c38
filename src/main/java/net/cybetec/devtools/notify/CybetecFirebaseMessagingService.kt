package net.cybetec.devtools.notify

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.cybetec.devtools.data.Diag

/**
 * FCM entry point.
 *
 * - [onNewToken] forwards the refreshed token to whatever
 *   [FcmTokenRegistrar] the host wired through [PushServices]. If none was
 *   wired, the token is dropped with a Diag breadcrumb.
 * - [onMessageReceived] classifies the data payload's command and hands it to
 *   the wired [PushMessageHandler]. Without a handler the message is only logged.
 */
class CybetecFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * A token that arrives before a registrar is wired is lost and never retried here.
     */
    override fun onNewToken(token: String) {
        val reg = PushServices.registrar
        if (reg == null) {
            Diag.w("onNewToken: no registrar wired; token dropped")
            return
        }
        reg.register(token)
    }

    /**
     * A missing "command" key passes null to classify. The full data map is forwarded so the
     * handler can read other keys.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val command = data["command"]
        val kind = SilentPushRouting.classify(command)
        val handler = PushServices.messageHandler
        if (handler == null) {
            Diag.d("FCM message (no handler wired): command=$command action=$kind")
            return
        }
        handler.handle(PushMessage(kind, command, data))
    }
}
