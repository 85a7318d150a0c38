/*
 * Fetches a device's effective settings from the control backend in one of two ways. One is a
 * single RPC whose decoded response is patched with its top-level fields. The other is two table
 * selects whose rows are handed to EffectiveSettingsMerge. Any backend outcome other than a
 * parseable Ok yields null, mostly after a Diag log, so callers see one null for failure, unpaired
 * state or bad data.
 */
package net.cybetec.devtools.control.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.ControlHttpResult
import net.cybetec.devtools.core.settings.RemoteSettings
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.cybetecJson

/**
 * Loads a device's effective settings from the backend, either through the
 * effective_settings_for_device RPC or by reading and merging the global and device settings rows.
 */
class RemoteSettingsRpc(private val backend: ControlBackend) : EffectiveSettingsSource {

    override fun fetchEffective(deviceUuid: String): RemoteSettings? {
        // The UUID is lowercased here and in the direct-read filter, so both paths query the same
        // form.
        val body = """{"target_uuid":"${deviceUuid.lowercase()}"}"""
        return when (val result = backend.rpc("effective_settings_for_device", body)) {
            is ControlHttpResult.Ok -> decode(result.body)?.let {
                // A response whose data is null still yields settings: an empty RemoteSettings is
                // built and only the top-level fields are copied in. For example, a response with
                // only connectionType set gives defaults plus that connection type.
                applyFixups(it.data ?: RemoteSettings(), it)
            }
            is ControlHttpResult.Failed -> {
                Diag.d("effective-settings RPC failed status=${result.code}")
                null
            }
            is ControlHttpResult.NotPaired -> {
                Diag.d("effective-settings RPC skipped — not paired")
                null
            }
            is ControlHttpResult.Error -> {
                Diag.w("effective-settings RPC threw", result.cause)
                null
            }
        }
    }

    fun fetchByDirectReadAndMerge(deviceUuid: String): RemoteSettings? {
        val global = readSettingsData("settings_global?select=data&limit=1")
        val device = readSettingsData("settings_device?device_uuid=eq.${deviceUuid.lowercase()}&select=data")
        // Null is returned only when both reads fail or find no row; if just one side is missing,
        // the merge receives null for that side.
        if (global == null && device == null) return null
        return EffectiveSettingsMerge.merge(global, device)
    }

    // Copies top-level fields of the RPC response into the settings where the settings lack them
    // (SSL proxy domains always win when present).
    private fun applyFixups(remote: RemoteSettings, response: EffectiveSettingsResponse): RemoteSettings {
        var merged = remote
        if (response.sslProxyDomains != null) {
            merged = merged.copy(sslProxyDomains = response.sslProxyDomains)
        }
        if (response.breakpointPatterns != null && merged.breakpointRequestPatterns == null) {
            // The response field breakpointPatterns lands in the settings field
            // breakpointRequestPatterns.
            merged = merged.copy(breakpointRequestPatterns = response.breakpointPatterns)
        }
        if (merged.connectionType == null && response.connectionType != null) {
            merged = merged.copy(connectionType = response.connectionType)
        }
        return merged
    }

    private fun readSettingsData(pathAndQuery: String): RemoteSettings? = when (val result = backend.select(pathAndQuery)) {
        is ControlHttpResult.Ok -> try {
            // Only the first row is used, and an empty array gives null just like a failed read.
            // Throwable is caught so malformed JSON is logged and turned into null instead of
            // propagating.
            cybetecJson.decodeFromString(ListSerializer(SettingsRow.serializer()), result.body)
                .firstOrNull()?.data
        } catch (t: Throwable) {
            Diag.w("settings row parse failed", t)
            null
        }
        is ControlHttpResult.Failed -> {
            Diag.d("settings read failed status=${result.code}")
            null
        }
        is ControlHttpResult.NotPaired -> null
        is ControlHttpResult.Error -> {
            Diag.w("settings read threw", result.cause)
            null
        }
    }

    // The RPC may answer with a single object or with an array of them.
    private fun decode(text: String): EffectiveSettingsResponse? = try {
        // Only the first non-space character decides between list and object; the untrimmed text
        // is decoded, since leading whitespace is valid JSON.
        val trimmed = text.trimStart()
        if (trimmed.startsWith("[")) {
            // An empty array decodes to null, the same result as a parse failure.
            cybetecJson.decodeFromString(ListSerializer(EffectiveSettingsResponse.serializer()), text).firstOrNull()
        } else {
            cybetecJson.decodeFromString(EffectiveSettingsResponse.serializer(), text)
        }
    } catch (t: Throwable) {
        Diag.w("effective-settings decode failed", t)
        null
    }

    /**
     * One row of the settings tables; a row without a data field decodes to null.
     */
    @Serializable
    private data class SettingsRow(val data: RemoteSettings? = null)

}
