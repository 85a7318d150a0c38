package net.cybetec.devtools.capture.tun

/**
 * Process-wide holder for the [CaptureDependencies] that [CybetecVpnService] reads in `onStartCommand`.
 *
 * `dependencies` is `@Volatile` because it may be set on one thread and read by the service on another.
 */
object CaptureServiceLocator {
    /**
     * Stays null until the app sets it. A start while it is null stops the service without
     * building an engine.
     */
    @Volatile
    var dependencies: CaptureDependencies? = null
}
