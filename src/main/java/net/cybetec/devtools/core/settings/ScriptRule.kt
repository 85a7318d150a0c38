package net.cybetec.devtools.core.settings

import kotlinx.serialization.Serializable

/**
 * 脚本规则。
 *
 * pattern/method/phase 是命中条件, code 是脚本文本, 这里只存不解释。
 */
@Serializable
data class ScriptRule(
    val id: String,
    val name: String = "",
    val pattern: String? = null,
    val method: String? = null,
    val phase: String? = null,
    val code: String,
    val enabled: Boolean = true,
    /** 版本标签, 用于识别具体版本。 */
    val version: String? = null,
    /** 备注, 规则用途/适用边界等。 */
    val note: String? = null,
    /** 执行次数上限; null 表示未设置。 */
    val maxRuns: Int? = null,
)
