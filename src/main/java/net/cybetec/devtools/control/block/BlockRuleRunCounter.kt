/*
 * Counts, per device, how often each run-capped block rule has fired, and disables the rule on
 * that device once its cap is met. State sits in one map keyed by the lowercased device id. Either
 * consume or applySeed creates a device's entry on first use. applySeed can merge earlier counts
 * and disabled ids, and it sets which ids count as device rules, which only changes the scope
 * handed to the persister. When consume disables a rule, it calls the persister after leaving the
 * lock.
 */
package net.cybetec.devtools.control.block

import java.util.HashMap
import java.util.HashSet

import net.cybetec.devtools.core.settings.BlockRule

/**
 * 回数上限付きブロック規則の発動回数を端末ごとに in-memory で数えるカウンタ。
 *
 *  - 一致した送出ごとに 1 消費する。上限に達したら当該端末で規則を無効化し、persister へ記録する。
 *  - 記録するスコープは、シードで端末専用とされた規則なら device、それ以外は global。
 *  - 端末キーは deviceUuid を小文字化したもの。
 */
class BlockRuleRunCounter(
    private val persister: RunCapPersister = RunCapPersister.NoOp,
) {
    /**
     * allowed is false once the rule is disabled. reachedCap is true only on the call that brings
     * the count up to the cap.
     */
    data class ConsumeResult(val allowed: Boolean, val reachedCap: Boolean)

    private data class PersistIntent(val ruleId: String, val scope: String, val runs: Int)

    companion object {
        const val SCOPE_GLOBAL = "global"
        const val SCOPE_DEVICE = "device"
    }

    private val lock = Any()
    private val state = HashMap<String, DeviceRunState>()

    private class DeviceRunState {
        var seeded: Boolean = false
        val counts = HashMap<String, Int>()
        val disabled = HashSet<String>()
        var deviceRuleIds: Set<String> = emptySet()
    }

    /** 当該端末で規則が無効化済みか (副作用なし)。 */
    fun isDisabled(deviceUuid: String?, ruleId: String): Boolean {
        if (deviceUuid == null) return false
        val key = deviceUuid.lowercase()
        synchronized(lock) { return state[key]?.disabled?.contains(ruleId) == true }
    }

    /** 当該端末のシードを適用済みか。 */
    fun isSeeded(deviceUuid: String): Boolean {
        val key = deviceUuid.lowercase()
        synchronized(lock) { return state[key]?.seeded == true }
    }

    /**
     * マッチ成功時の消費 + 上限到達で使い切り (返す前に disabled + 永続化コールバック)。
     * cap 無し、または deviceUuid 無しは無条件 allowed (in-memory にも記録しない)。
     */
    fun consume(deviceUuid: String?, rule: BlockRule): ConsumeResult {
        // A null or non-positive maxRuns means there is no cap, so nothing is counted.
        val cap = rule.maxRuns ?: 0
        if (cap <= 0) return ConsumeResult(true, false)
        if (deviceUuid == null) return ConsumeResult(true, false)
        val key = deviceUuid.lowercase()

        var persistIntent: PersistIntent? = null
        val result: ConsumeResult = synchronized(lock) {
            val st = state.getOrPut(key) { DeviceRunState() }
            if (rule.id in st.disabled) return@synchronized ConsumeResult(false, false)
            val done = st.counts[rule.id] ?: 0
            val scope = if (rule.id in st.deviceRuleIds) SCOPE_DEVICE else SCOPE_GLOBAL
            // A seed can set done at or past the cap. The rule is then disabled and persisted with
            // that count, and this send is not allowed.
            if (done >= cap) {
                st.disabled.add(rule.id)
                persistIntent = PersistIntent(rule.id, scope, done)
                return@synchronized ConsumeResult(false, false)
            }
            val next = done + 1
            // With cap 3 and counts 2, next is 3. This send is allowed with reachedCap true, and
            // the rule is disabled, so later calls return not allowed.
            if (next >= cap) {
                st.counts[rule.id] = next
                st.disabled.add(rule.id)
                persistIntent = PersistIntent(rule.id, scope, next)
                ConsumeResult(true, true)
            } else {
                st.counts[rule.id] = next
                ConsumeResult(true, false)
            }
        }
        // 永続化はロック外で行う。
        persistIntent?.let { p ->
            persister.record(key, p.ruleId, p.scope, p.runs, true)
        }
        return result
    }

    /**
     * 当該端末へのシード適用。既存カウンタを巻き戻さない。
     * - runs: 既存値との max で統合 (空 id と負数は無視)。
     * - disabledGlobalIds / deviceDisabledIds: disabled へ追加 (空 id は無視)。
     * - deviceRuleIds: 置き換え。
     */
    fun applySeed(deviceUuid: String, seed: DeviceRunSeed) {
        val key = deviceUuid.lowercase()
        synchronized(lock) {
            val st = state.getOrPut(key) { DeviceRunState() }
            for ((id, runs) in seed.runs) {
                if (id.isEmpty()) continue
                if (runs < 0) continue
                // Taking the max keeps a seed from lowering a count: an in-memory 4 stays 4
                // against a seed of 2.
                st.counts[id] = maxOf(st.counts[id] ?: 0, runs)
            }
            for (id in seed.disabledGlobalIds) if (id.isNotEmpty()) st.disabled.add(id)
            for (id in seed.deviceDisabledIds) if (id.isNotEmpty()) st.disabled.add(id)
            // This is replaced, not merged, so the latest seed decides the scope of future
            // records.
            st.deviceRuleIds = seed.deviceRuleIds
            st.seeded = true
        }
    }
}
