/*
 * Sends a block rule's run count for a device and scope to the backend RPC, with an optional
 * disable flag, and reports the outcome only through Diag logging. record builds the JSON
 * arguments on the caller's thread, then launches a coroutine on the injected scope with the IO
 * dispatcher and returns at once. Callers get no result or exception from the network call, and
 * each ControlHttpResult branch only logs at its own level. Nothing is retried, and no state is
 * kept between calls.
 */
package net.cybetec.devtools.control.block

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.ControlHttpResult
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.cybetecJson

/**
 * Persists block-rule run counts through the RPC `record_block_rule_run`
 * (`p_device_uuid`, `p_rule_id`, `p_scope`, `p_runs`, `p_disable`).
 */
class RunCounterRpc(
    private val backend: ControlBackend,
    private val scope: CoroutineScope,
) : RunCapPersister {

    @Serializable
    private data class RpcArgs(
        val p_device_uuid: String,
        val p_rule_id: String,
        val p_scope: String,
        val p_runs: Int,
        val p_disable: Boolean,
    )

    /**
     * Record (and possibly auto-DISABLE) [ruleId] for [scope] at [runs].
     * Fire-and-forget on the IO dispatcher; the outcome is only logged.
     */
    override fun record(
        deviceUuid: String,
        ruleId: String,
        scope: String,
        runs: Int,
        disable: Boolean,
    ) {
        /**
         * Encoding runs before the launch, so any serialization exception reaches the caller of
         * record instead of the coroutine.
         */
        val payload = cybetecJson.encodeToString(
            RpcArgs.serializer(),
            RpcArgs(
                p_device_uuid = deviceUuid,
                p_rule_id = ruleId,
                p_scope = scope,
                p_runs = runs,
                p_disable = disable,
            ),
        )
        // The String parameter `scope` shadows the coroutine scope property.
        this.scope.launch(Dispatchers.IO) {
            // The Prefer value return=minimal asks the server to send no response body, and the Ok
            // branch reads nothing from r.
            when (val r = backend.rpc("record_block_rule_run", payload, prefer = "return=minimal")) {
                is ControlHttpResult.Ok -> {
                    // On success only a persisted disable is logged, so plain count updates
                    // succeed silently.
                    if (disable) {
                        Diag.i("run-cap reached → auto-disabled (persisted) rule=$ruleId scope=$scope runs=$runs")
                    }
                }
                is ControlHttpResult.Failed -> {
                    // A failure whose body is classed as SQL state 42501 is logged at error level,
                    // and all other HTTP failures go to warning level.
                    if (ControlHttpResult.is42501PermissionDenied(r.body)) {
                        Diag.e(
                            "record_block_rule_run DENIED (42501) — GRANT EXECUTE missing; cap in-memory only. status=${r.code} rule=$ruleId",
                        )
                    } else {
                        Diag.w(
                            "record_block_rule_run failed status=${r.code} rule=$ruleId scope=$scope disable=$disable",
                        )
                    }
                }
                is ControlHttpResult.NotPaired -> Diag.d("run-cap persist skipped — device not paired")
                is ControlHttpResult.Error -> Diag.w("record_block_rule_run threw rule=$ruleId", r.cause)
            }
        }
    }
}
