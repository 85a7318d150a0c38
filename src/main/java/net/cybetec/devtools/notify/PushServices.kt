package net.cybetec.devtools.notify

/**
 * Where [CybetecFirebaseMessagingService], which the platform creates, finds the app's token
 * registrar and message handler. The app graph sets both when it is built.
 */
object PushServices {
    @Volatile var registrar: FcmTokenRegistrar? = null
    @Volatile var messageHandler: PushMessageHandler? = null
}
