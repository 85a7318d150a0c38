package net.cybetec.devtools.i18n

/**
 * 描述：i18n 切片内容（locale + namespace + entries）。
 */
data class CatalogSlice(
    val locale: String,
    val namespace: String,
    val entries: Map<String, String>,
)
