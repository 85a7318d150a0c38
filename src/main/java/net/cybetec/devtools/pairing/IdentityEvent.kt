package net.cybetec.devtools.pairing

/**
 * An identity change posted on [IdentityEventBus]. Producers post [SessionChanged] (a user id, or
 * null when no session is left) and [DeviceUnpaired]; they arrive as [SignedIn], [SignedOut] and
 * [DeviceJwtCleared].
 */
sealed interface IdentityEvent {
    data class SignedIn(val userId: String) : IdentityEvent

    data object SignedOut : IdentityEvent

    data object DeviceJwtCleared : IdentityEvent

    companion object {
        @Suppress("FunctionName")
        fun SessionChanged(userId: String?): IdentityEvent = if (userId == null) SignedOut else SignedIn(userId)

        val DeviceUnpaired: IdentityEvent get() = DeviceJwtCleared
    }
}
