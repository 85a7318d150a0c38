/*
 * Writes this device's connection type into the backend's settings_device table as a one-row JSON
 * array keyed by device_uuid, then reduces the backend result to a success flag. Only an Ok result
 * yields true; a failed status, a thrown error and an unpaired device all yield false, and only
 * the first two are logged.
 */
package net.cybetec.devtools.control.connection

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.ControlHttpResult
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.cybetecJson

/**
 * The real [ConnTypeUpserter]: upserts this device's `settings_device` row, keyed by `device_uuid`.
 * `Prefer` carries `resolution=merge-duplicates` so an existing device's row is updated rather than
 * inserted twice.
 */
internal class BackendConnTypeUpserter(
    private val backend: ControlBackend,
    private val deviceUuid: String,
) : ConnTypeUpserter {

    override fun upsert(connectionType: String): Boolean {
        val body = cybetecJson.encodeToString(
            ListSerializer(Row.serializer()),
            listOf(Row(device_uuid = deviceUuid, connection_type = connectionType)),
        )
        return when (val r = backend.upsert(
            "settings_device",
            "device_uuid",
            body,
            "return=minimal, resolution=merge-duplicates",
        )) {
            is ControlHttpResult.Ok -> true
            is ControlHttpResult.Failed -> {
                Diag.d("connection_type upsert failed status=${r.code}")
                // Returning false makes ConnectionTypeReporter keep its marker and last-write time
                // unchanged, so a later report retries the same value.
                false
            }
            is ControlHttpResult.Error -> {
                Diag.w("connection_type upsert threw", r.cause)
                false
            }
            is ControlHttpResult.NotPaired -> false
        }
    }

    /**
     * Property names become the JSON keys unchanged, so they stay snake_case to match the
     * device_uuid conflict column passed to upsert.
     */
    @Serializable
    private data class Row(
        val device_uuid: String,
        val connection_type: String,
    )
}
