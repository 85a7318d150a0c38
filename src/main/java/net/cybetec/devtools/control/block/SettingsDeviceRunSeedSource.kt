/*
 * Fetches this device's settings row through the control backend and turns its data column into a
 * DeviceRunSeed holding run counts, disabled names, the ids of all block rules and the ids of
 * rules whose enabled flag is off. A backend result other than Ok, or a decode failure, is logged
 * and yields null. A missing row or missing field yields empty collections instead.
 */
package net.cybetec.devtools.control.block

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.ControlHttpResult
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.cybetecJson

/**
 * One-shot pull of the run-counter seed fields from the device's
 * `settings_device` row.
 *
 * Returns null on any transport or parse failure.
 */
class SettingsDeviceRunSeedSource(private val backend: ControlBackend) {
    /**
     * Every field is nullable with a null default, so a row whose JSON omits any of them still
     * decodes.
     */
    @Serializable
    private data class SettingsDeviceData(
        val blockRuleRuns: Map<String, Int>? = null,
        val blockRuleDisabled: List<String>? = null,
        val blockRules: List<BlockRule>? = null,
    )

    @Serializable
    private data class SettingsDeviceRow(val data: SettingsDeviceData? = null)

    suspend fun fetch(deviceUuid: String): DeviceRunSeed? {
        /**
         * The id is lowercased so the equality filter in the query matches however the caller
         * cased it.
         */
        val uuid = deviceUuid.lowercase()
        return when (val res = backend.select("settings_device?device_uuid=eq.$uuid&select=data")) {
            is ControlHttpResult.Ok -> {
                try {
                    // The body is decoded as a JSON array of rows and only the first is used. An
                    // empty array gives a seed with every collection empty.
                    val row = cybetecJson.decodeFromString(
                        ListSerializer(SettingsDeviceRow.serializer()),
                        res.body,
                    ).firstOrNull()
                    val data = row?.data
                    // For example, rules a (enabled) and b (disabled) give rule ids {a, b} and
                    // disabled rule ids {b}.
                    DeviceRunSeed(
                        data?.blockRuleRuns ?: mapOf(),
                        data?.blockRuleDisabled ?: listOf(),
                        (data?.blockRules ?: listOf()).map { it.id }.toSet(),
                        (data?.blockRules ?: listOf())
                            .filter { !it.enabled }
                            .map { it.id }
                            .toSet(),
                    )
                } catch (t: Throwable) {
                    // Because Throwable is caught, any decode error ends in null and does not
                    // escape fetch.
                    Diag.w("run-counter seed parse failed", t)
                    null
                }
            }
            is ControlHttpResult.NotPaired -> {
                Diag.d("run-counter seed skipped \u2014 not paired")
                null
            }
            is ControlHttpResult.Failed -> {
                Diag.d("run-counter seed fetch failed status=${res.code}")
                null
            }
            is ControlHttpResult.Error -> {
                Diag.w("run-counter seed threw", res.cause)
                null
            }
        }
    }
}
