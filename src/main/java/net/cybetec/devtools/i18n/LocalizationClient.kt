/*
 * Downloads the i18n manifest and slice files from one base URL and decodes them with i18nJson.
 * Both fetches go through getString, which returns null on a non-success status or any thrown
 * error. Callers therefore get null for network, HTTP and parse failures alike, not an exception.
 */
package net.cybetec.devtools.i18n

import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

import net.cybetec.devtools.data.BackendSettings
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP client for the i18n storage bucket.
 *
 * Fetches the version manifest and individual slices.
 */
public class LocalizationClient(
    private val http: OkHttpClient = defaultClient(),
    private val baseUrl: String = "${BackendSettings.baseUrl}/storage/v1/object/public/i18n",
) : CatalogSource {
    override fun fetchManifest(): I18nManifest? {
        val body = getString("$baseUrl/manifest.json") ?: return null
        return runCatching { i18nJson.decodeFromString(I18nManifest.serializer(), body) }.getOrNull()
    }

    /**
     * The URL comes only from version.path, while locale and namespace are just copied into the
     * result, which keeps the raw body beside the decoded map.
     */
    override fun fetchSlice(version: I18nCatalogVersion, locale: String, namespace: String): FetchedSlice? {
        val body = getString("$baseUrl/${version.path}") ?: return null
        val entries = try {
            i18nJson.decodeFromString(
                MapSerializer(String.serializer(), String.serializer()),
                body,
            )
        } catch (_: Throwable) {
            // A body that is not a flat JSON object of string values, such as one with nested
            // objects, gives null rather than a partial slice.
            return null
        }
        return FetchedSlice(CatalogSlice(locale, namespace, entries), body)
    }

    private fun getString(url: String): String? {
        return try {
            val request = Request.Builder().url(url).get().build()
            // use closes the response on every path, including the early null return for a
            // non-success status.
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                resp.body?.string()
            }
        } catch (_: Throwable) {
            null
        }
    }

    public companion object {
        public fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            // Bypass any JVM-wide HTTP(S) proxy.
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
