package net.cybetec.devtools.i18n

/**
 * 描述：下载到的切片 JSON + slice 模型。
 */
data class FetchedSlice(
    val slice: CatalogSlice,
    val rawJson: String,
)
