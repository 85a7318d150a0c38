package net.cybetec.devtools.deeplink

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.deeplink.DeepLinkRoute

/** Holds the latest inbound deep link route until it is consumed. */
class DeepLinkRouter {
    /**
     * A StateFlow holds one value, so a second link before consume replaces the first, and an
     * equal route isn't emitted again.
     */
    private val _pendingRoute = MutableStateFlow<DeepLinkRoute?>(null)

    /** The currently-pending route, or null if there isn't one. */
    val pendingRoute: StateFlow<DeepLinkRoute?> = _pendingRoute.asStateFlow()

    /** Null or empty [uri] is ignored; a URI that [DeepLinkRoute.parse]
     * can't resolve is published as [DeepLinkRoute.Home]. */
    fun handle(uri: String?) {
        // Nothing is published here, so an earlier pending route stays in place.
        if (uri.isNullOrEmpty()) return
        val resolved = DeepLinkRoute.parse(uri) ?: DeepLinkRoute.Home
        Diag.i("deeplink -> ${routeName(resolved)}")
        _pendingRoute.value = resolved
    }

    /** Clears the pending route. */
    fun consume() {
        // New collectors receive the current value, so skipping this delivers the route again
        // after resubscribing.
        _pendingRoute.value = null
    }

    // Short, human-readable route name for diag breadcrumbs.
    private fun routeName(route: DeepLinkRoute): String = when (route) {
        is DeepLinkRoute.Home -> "home"
        is DeepLinkRoute.Setup -> "setup"
        is DeepLinkRoute.SetupCert -> "setup/cert"
        is DeepLinkRoute.Settings -> "settings"
        is DeepLinkRoute.Pac -> "pac"
        is DeepLinkRoute.Account -> "account"
        is DeepLinkRoute.Network -> "network"
        is DeepLinkRoute.Device -> "device"
        is DeepLinkRoute.Request -> "request"
        is DeepLinkRoute.BusyBro -> "busybro"
        is DeepLinkRoute.Auth -> "auth/log-in"
        is DeepLinkRoute.Federation -> "auth/federation"
    }
}
