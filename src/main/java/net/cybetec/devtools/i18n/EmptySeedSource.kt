package net.cybetec.devtools.i18n

/**
 * 描述：空 seed（用于未配置 seed 的场景）。
 */
object EmptySeedSource : SeedSource {
    /**
     * Always null, the same result as an unreadable seed.
     */
    override fun readSeed(): String? = null
}
