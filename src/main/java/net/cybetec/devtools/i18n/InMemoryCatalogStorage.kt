/*
 * Holds the manifest JSON, each slice's JSON keyed by locale and namespace, and the version map in
 * fields of this instance, so nothing outlives the object, and no locking guards them.
 */
package net.cybetec.devtools.i18n

/** In-memory catalog storage. */
public class InMemoryCatalogStorage : CatalogStorage {
    private var manifest: String? = null
    private val slices = HashMap<String, String>()
    private var versions: Map<String, String> = emptyMap()

    /**
     * Locale "pt-BR" with namespace "android" gives "pt-BR/android", so saving the same pair again
     * replaces the earlier slice.
     */
    private fun key(locale: String, namespace: String) = "$locale/$namespace"

    override fun loadManifestJson(): String? = manifest
    override fun saveManifestJson(json: String) {
        manifest = json
    }

    override fun loadSliceJson(locale: String, namespace: String): String? = slices[key(locale, namespace)]
    override fun saveSliceJson(locale: String, namespace: String, json: String) {
        slices[key(locale, namespace)] = json
    }

    override fun loadVersions(): Map<String, String> = versions
    override fun saveVersions(versions: Map<String, String>) {
        this.versions = versions
    }
}
