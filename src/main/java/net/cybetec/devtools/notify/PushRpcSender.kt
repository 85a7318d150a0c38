package net.cybetec.devtools.notify

/** Sends a [PushRpc] with the device JWT; blocking, true on success. */
fun interface PushRpcSender {
    fun send(rpc: PushRpc, deviceJwt: String): Boolean
}
