/*
 * Wraps the given JWT and the RPC's device uuid in a one-off credentials object for
 * ControlBackend. It then sends the call and logs any non-Ok result as a warning.
 */
package net.cybetec.devtools.notify

import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.ControlHttpResult
import net.cybetec.devtools.control.net.DeviceCredsProvider
import net.cybetec.devtools.data.Diag

/** [PushRpcSender] over the backend's PostgREST RPCs (blocking). */
class SupabasePushRpcSender : PushRpcSender {
    override fun send(rpc: PushRpc, deviceJwt: String): Boolean {
        val creds = object : DeviceCredsProvider {
            override fun bearerToken(): String = deviceJwt
            override val deviceUuid: String = rpc.deviceUuid
        }
        // The RPC's JSON arguments are sent as a string body.
        val result = ControlBackend(creds).rpc(rpc.function, rpc.args().toString())
        if (result !is ControlHttpResult.Ok) Diag.w("push rpc ${rpc.function} failed: $result")
        return result is ControlHttpResult.Ok
    }
}
