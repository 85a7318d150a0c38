/*
 * Reads the bundled seed asset as text and returns null when the asset is missing or cannot be
 * read.
 */
package net.cybetec.devtools.i18n

import android.content.Context

/**
 * 描述：Android 侧从 assets 读取 seed 的实现。
 */
class AssetSeedSource(
    private val context: Context,
    private val assetName: String = "i18n-seed.json",
) : SeedSource {
    override fun readSeed(): String? =
        runCatching {
            context.assets.open(assetName).use { it.readBytes().decodeToString() }
        }.getOrNull()
}
