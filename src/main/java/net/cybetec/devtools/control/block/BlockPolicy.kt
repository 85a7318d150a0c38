package net.cybetec.devtools.control.block

import net.cybetec.devtools.core.settings.BlockRule

/**
 * BlockRule 群を評価して BlockDecision を返す。純 Kotlin で android.* 非依存。
 * 一致する規則が無ければ forward、あれば BlockDecision.resolve に委ねる。
 */
object BlockPolicy {
    fun decide(
        method: String,
        url: String,
        rules: Iterable<BlockRule>,
        // 規則 id を受け取り、抑止中なら true を返す。抑止中の規則は一致しなかったものとして扱う。
        // 既定 null (= 抑止なし)。
        isSuppressed: ((String) -> Boolean)? = null,
    ): BlockDecision {
        // Rule order matters: the first enabled, unsuppressed match wins, and no match yields
        // Forward.
        val matched = BlockRuleEngine.firstMatch(method, url, rules, isSuppressed) ?: return BlockDecision.Forward
        return BlockDecision.resolve(matched)
    }
}
