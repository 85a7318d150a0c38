/*
 * Keeps the catalog under filesDir/i18n, with the manifest and each slice as separate JSON files
 * and the versions as key=value lines. A read of a missing or unreadable file returns null, and a
 * failed write is swallowed, so callers get no error signal.
 */
package net.cybetec.devtools.i18n

import android.content.Context
import java.io.File

/**
 * 描述：基于 app filesDir 的本地缓存实现。
 */
class FileCatalogStorage(context: Context) : CatalogStorage {
    /**
     * Created at construction; mkdirs does nothing if the directory already exists.
     */
    private val dir: File = File(context.filesDir, "i18n").apply { mkdirs() }
    private val manifestFile: File = File(dir, "manifest.json")
    private val versionsFile: File = File(dir, "versions.properties")

    /**
     * For example, locale "en" and namespace "app" give slice__en__app.json.
     */
    private fun sliceFile(locale: String, namespace: String): File =
        File(dir, "slice__${locale}__${namespace}.json")

    override fun loadManifestJson(): String? = manifestFile.readTextOrNull()
    override fun saveManifestJson(json: String) = manifestFile.writeTextSafe(json)

    override fun loadSliceJson(locale: String, namespace: String): String? = sliceFile(locale, namespace).readTextOrNull()
    override fun saveSliceJson(locale: String, namespace: String, json: String) = sliceFile(locale, namespace).writeTextSafe(json)

    override fun loadVersions(): Map<String, String> {
        val text = versionsFile.readTextOrNull() ?: return emptyMap()
        return text.lineSequence()
            .mapNotNull { line ->
                val idx = line.indexOf('=')
                // Lines with no '=' or starting with '=' are dropped; a later duplicate key
                // overwrites an earlier one in toMap.
                if (idx <= 0) return@mapNotNull null
                val key = line.substring(0, idx)
                // The value keeps everything after the first '=', so "a=b=c" maps "a" to "b=c".
                val value = line.substring(idx + 1)
                key to value
            }
            .toMap()
    }

    override fun saveVersions(versions: Map<String, String>) {
        val text = versions.entries.joinToString(separator = "\n") { (k, v) -> "$k=$v" }
        versionsFile.writeTextSafe(text)
    }

    private fun File.readTextOrNull(): String? = runCatching {
        if (!exists()) return@runCatching null
        readText()
    }.getOrNull()

    private fun File.writeTextSafe(value: String) {
        runCatching { writeText(value) }
    }
}
