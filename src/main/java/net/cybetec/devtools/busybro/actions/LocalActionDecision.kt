package net.cybetec.devtools.busybro.actions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import net.cybetec.devtools.busybro.sse.ClientActionFrame
import net.cybetec.devtools.busybro.sse.boolOrNull
import net.cybetec.devtools.busybro.sse.stringOrNull

/**
 * Pure, side-effect-free decision logic for Busy Bro's device actions:
 *
 *   1. **Admit** ([admits]): is this action frame addressed to THIS device (case-insensitive
 *      UUID match)? An empty UUID on either side means the action isn't ours.
 *   2. **Map** ([appProcessAction]): which in-app action a tool resolves to.
 *
 * It never executes anything itself.
 */
object LocalActionDecision {

    /**
     * Returns true only when [action]'s device UUID matches [ownDeviceUuid], ignoring surrounding
     * whitespace and case. An empty UUID on either side never matches.
     */
    fun admits(action: ClientActionFrame, ownDeviceUuid: String): Boolean {
        val self = ownDeviceUuid.trim().lowercase()
        // Without this guard, an empty own UUID would admit frames whose UUID is empty or only
        // whitespace.
        if (self.isEmpty()) return false
        return action.deviceUuid.trim().lowercase() == self
    }

    fun requiresConfirmCard(action: ClientActionFrame): Boolean = action.requiresConfirm

    /** Maps [tool] to the [AppProcessAction] the app handles; anything unknown, a `navigate`
     *  without a URL, or an `open_sheet_device` for an unknown sheet becomes [AppProcessAction.Unsupported]. */
    fun appProcessAction(tool: String, resultUrl: String?, argsRaw: String): AppProcessAction =
        when (tool) {
            "navigate" -> {
                // Trimming makes a whitespace-only URL count as missing, and Navigate carries the
                // trimmed URL.
                val url = resultUrl?.trim()
                if (url.isNullOrEmpty()) AppProcessAction.Unsupported(tool) else AppProcessAction.Navigate(url)
            }
            "vpn_on_device" -> AppProcessAction.VpnOn
            "vpn_off_device" -> AppProcessAction.VpnOff
            "open_sheet_device" -> {
                val args = parseArgs(argsRaw)
                // A missing, non-string or unparseable `sheet` becomes the empty string, which
                // fails the set check below, so malformed args always end as Unsupported. Case is
                // folded, so "Cert" maps to "cert".
                val sheet = args?.stringOrNull("sheet")?.lowercase().orEmpty()
                // `open` defaults to true when the key is absent or doesn't read as a boolean.
                if (sheet !in setOf("settings", "cert", "pac")) AppProcessAction.Unsupported(tool)
                else AppProcessAction.OpenSheet(sheet, open = args?.boolOrNull("open") ?: true)
            }
            else -> AppProcessAction.Unsupported(tool)
        }

    /**
     * Sealed, so a `when` over these cases must cover every one, including Unsupported.
     */
    sealed interface AppProcessAction {
        data class OpenSheet(val sheet: String, val open: Boolean) : AppProcessAction
        data object VpnOn : AppProcessAction
        data object VpnOff : AppProcessAction
        data class Navigate(val url: String) : AppProcessAction
        data class Unsupported(val tool: String) : AppProcessAction
    }

    /**
     * True for the VPN toggles (`vpn_on_device` / `vpn_off_device`), whose transition window is
     * armed before the action is submitted.
     */
    fun armsTransitionWindowBeforeSubmit(tool: String): Boolean =
        tool == "vpn_on_device" || tool == "vpn_off_device"

    /**
     * Short transcript line for an action's outcome: a non-blank [note] wins, otherwise a static
     * line per action — except `set_device_connection_type`, whose line names [connectionType]
     * when it is known.
     */
    fun outcomeLine(action: String, note: String?, connectionType: String? = null): String {
        val trimmed = note?.trim()
        // A whitespace-only note falls through to the static line; a real note is returned
        // trimmed.
        if (!trimmed.isNullOrEmpty()) return trimmed
        return when (action) {
            "navigate" -> "Opened that in the app."
            "vpn_on_device" -> "Turned the VPN on."
            "vpn_off_device" -> "Turned the VPN off."
            "open_sheet_device" -> "Opened that screen."
            "wipe_entries" -> "Cleared the captured entries."
            "set_live_activity_message" -> "Updated the Live Activity message."
            "set_device_connection_type" -> connectionType?.let { "Set the connection type to $it." }
                ?: "Saved the connection-type setting."
            else -> "Done."
        }
    }

    /** Parses [raw] as a JSON object; null when empty, malformed or not an object. */
    internal fun parseArgs(raw: String): JsonObject? =
        if (raw.isEmpty()) null else try { Json.parseToJsonElement(raw).jsonObject } catch (_: Exception) { null }

}
