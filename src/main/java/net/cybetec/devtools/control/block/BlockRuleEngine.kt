/*
 * Returns the first rule in iteration order that is enabled, not suppressed, and matches both the
 * method and its single URL pattern, so the order of rules decides which rule wins.
 */
package net.cybetec.devtools.control.block

import net.cybetec.devtools.control.match.URLPatternMatcher
import net.cybetec.devtools.core.settings.BlockRule

/**
 * BlockPolicy の「照合 + 抑止」だけを担うエンジン。
 * rules を順に見て「最初に一致した有効で抑止されていない規則」を返し、無ければ null を返す。
 */
object BlockRuleEngine {
    /**
     * @param isSuppressed 当該規則 id が抑止中なら true。抑止中の規則は飛ばして次へ進む。省略時は抑止なし。
     */
    fun firstMatch(
        method: String,
        url: String,
        rules: Iterable<BlockRule>,
        isSuppressed: ((String) -> Boolean)? = null,
    ): BlockRule? {
        val m = method.uppercase()
        for (rule in rules) {
            if (!rule.enabled) continue
            if (isSuppressed != null && isSuppressed(rule.id)) continue
            // method 未指定 (null / 空白) の規則は全メソッドに一致する。
            val ruleMethod = rule.method?.trim()
            // Both sides are uppercased, so a rule method "get" matches the request "GET". A null
            // or blank rule method skips this check.
            if (!ruleMethod.isNullOrEmpty() && ruleMethod.uppercase() != m) continue
            if (!URLPatternMatcher.matches(url, listOf(rule.pattern))) continue
            return rule
        }
        return null
    }
}
