/*
 * Applies insert-or-replace, delete and enable toggles to block and script rule lists by id, each
 * call returning a new list and never mutating its input.
 */
package net.cybetec.devtools.ui.editors.model

import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.ScriptRule

/**
 * Block/Script 규칙 플랫 리스트용 Upsert+Delete 리듀서 — 순수 JVM. 모두 id 매칭; 미매칭 upsert는
 * append, 미매칭 delete는 no-op.
 */
object RuleReducers {
    /**
     * Only the first entry with a matching id is replaced, so duplicates after it stay. For
     * example, with ids [a, b], item b gives [a, new b] and item c gives [a, b, c].
     */
    private fun <T> upsertById(list: List<T>, item: T, id: (T) -> String): List<T> {
        val key = id(item)
        val idx = list.indexOfFirst { id(it) == key }
        return if (idx >= 0) list.toMutableList().also { it[idx] = item } else list + item
    }

    /**
     * Unlike upsert, this removes every entry with the id, duplicates included, and an unknown id
     * yields an equal list.
     */
    private fun <T> deleteById(list: List<T>, targetId: String, id: (T) -> String): List<T> =
        list.filterNot { id(it) == targetId }

    fun upsertBlockRule(list: List<BlockRule>, rule: BlockRule): List<BlockRule> = upsertById(list, rule) { it.id }
    fun deleteBlockRule(list: List<BlockRule>, id: String): List<BlockRule> = deleteById(list, id) { it.id }

    /** 규칙 [id]의 인라인 토글(전체 편집 없이 on/off). */
    fun setBlockRuleEnabled(list: List<BlockRule>, id: String, enabled: Boolean): List<BlockRule> =
        list.map { if (it.id == id) it.copy(enabled = enabled) else it }

    fun upsertScript(list: List<ScriptRule>, rule: ScriptRule): List<ScriptRule> = upsertById(list, rule) { it.id }
    fun deleteScript(list: List<ScriptRule>, id: String): List<ScriptRule> = deleteById(list, id) { it.id }
    fun setScriptEnabled(list: List<ScriptRule>, id: String, enabled: Boolean): List<ScriptRule> =
        list.map { if (it.id == id) it.copy(enabled = enabled) else it }
}
