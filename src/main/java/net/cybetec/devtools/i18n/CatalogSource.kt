/*
 * Fetches a manifest, and slices for a catalog version, locale and namespace; null means nothing
 * fetched.
 */
package net.cybetec.devtools.i18n

/**
 * 描述：i18n catalog 数据源。
 */
interface CatalogSource {
    fun fetchManifest(): I18nManifest?
    fun fetchSlice(version: I18nCatalogVersion, locale: String, namespace: String): FetchedSlice?
}
