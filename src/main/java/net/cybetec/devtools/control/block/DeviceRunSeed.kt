package net.cybetec.devtools.control.block

/** 当該端末の回数上限まわりのシード。BlockRuleRunCounter.applySeed で適用される。 */
data class DeviceRunSeed(
    /** ruleId → 発動回数 (max 統合でしか適用しない)。 */
    val runs: Map<String, Int>,
    /** 停止済みの global 規則 id。disabled へ入れる。 */
    val disabledGlobalIds: List<String>,
    /** 端末専用規則の id。記録時の device スコープ判定に使う。 */
    val deviceRuleIds: Set<String>,
    /** 停止済みの device 規則 id。disabled へ入れる。 */
    val deviceDisabledIds: Set<String>,
)
