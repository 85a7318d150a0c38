/*
 * Stores the manifest JSON, slice JSON per locale and namespace, and a string map of versions; the
 * string loads return null when nothing is stored.
 */
package net.cybetec.devtools.i18n

/**
 * 描述：i18n catalog 本地存储。
 */
interface CatalogStorage {
    fun loadManifestJson(): String?
    fun saveManifestJson(json: String)

    fun loadSliceJson(locale: String, namespace: String): String?
    fun saveSliceJson(locale: String, namespace: String, json: String)

    fun loadVersions(): Map<String, String>
    fun saveVersions(versions: Map<String, String>)
}
