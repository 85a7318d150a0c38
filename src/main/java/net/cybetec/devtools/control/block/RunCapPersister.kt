package net.cybetec.devtools.control.block

/**
 * 回数上限の永続化コールバック。規則が上限に達して無効化されたとき (disable=true) に呼ばれる。
 * scope は global または device。
 */
fun interface RunCapPersister {
    /**
     * BlockRuleRunCounter always passes disable=true and the count at disabling.
     */
    fun record(deviceUuid: String, ruleId: String, scope: String, runs: Int, disable: Boolean)

    companion object {
        /** 何もしない既定実装。 */
        val NoOp = RunCapPersister { _, _, _, _, _ -> }
    }
}
