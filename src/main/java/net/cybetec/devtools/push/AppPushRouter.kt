/*
 * Dispatches each incoming push message to one injected callback chosen by its action, logging
 * every case through Diag. The VpnOn and VpnToggle actions share one hook, and the BusyBroMessage
 * and OpenSheet actions both pass only the message's url entry to the deep-link hook.
 */
package net.cybetec.devtools.push

import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.notify.PushMessage
import net.cybetec.devtools.notify.PushMessageHandler
import net.cybetec.devtools.notify.SilentPushAction

/**
 * Handles the in-app actions a data-only push can trigger by handing each
 * [SilentPushAction] to the matching injected hook.
 */
class AppPushRouter(
    private val onVpnOff: () -> Unit,
    private val onVpnOnOrToggle: () -> Unit,
    private val onUnpair: () -> Unit,
    private val onBuildAvailable: () -> Unit,
    private val onPacProbe: () -> Unit,
    private val onDeepLink: (url: String) -> Unit,
) : PushMessageHandler {

    /**
     * Exactly one branch runs per message, and the Actionable and None branches only log without
     * calling any hook.
     */
    override fun handle(message: PushMessage) {
        when (message.action) {
            SilentPushAction.VpnOff -> {
                Diag.i("push: vpn-off")
                onVpnOff()
            }
            SilentPushAction.VpnOn, SilentPushAction.VpnToggle -> {
                // Best-effort: the request is surfaced to the injected hook.
                Diag.i("push: vpn-on/toggle (best-effort)")
                onVpnOnOrToggle()
            }
            SilentPushAction.Unpair -> {
                Diag.i("push: unpair")
                onUnpair()
            }
            SilentPushAction.BuildAvailable -> {
                Diag.i("push: build-available")
                onBuildAvailable()
            }
            SilentPushAction.PacProbe -> {
                Diag.d("push: pac-probe")
                onPacProbe()
            }
            SilentPushAction.BusyBroMessage, SilentPushAction.OpenSheet -> {
                val url = message.data["url"]
                // If the url key is absent, null or empty, onDeepLink is skipped, so the hook only
                // ever receives a non-empty string.
                if (!url.isNullOrEmpty()) onDeepLink(url)
                else Diag.d("push: ${message.command} without url — ignored")
            }
            SilentPushAction.Actionable -> {
                Diag.d("push: actionable (not yet wired)")
            }
            SilentPushAction.None -> {
                Diag.d("push: unrecognized command=${message.command}")
            }
        }
    }
}
