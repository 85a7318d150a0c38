package net.cybetec.devtools.core.settings

import kotlinx.serialization.Serializable

/**
 * 요청 차단 규칙 설정 DTO.
 */
@Serializable
data class BlockRule(
    val id: String,
    val enabled: Boolean = true,
    val method: String? = null,
    val pattern: String,
    val action: BlockRuleAction,
    val note: String? = null,
    val maxRuns: Int? = null
)
