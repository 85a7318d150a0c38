/*
 * Uploads raw bytes as a POST body and returns the id the server assigns to them. The MIME type
 * becomes the content type, and the optional filename and thread id go in the query string. The
 * reply is parsed leniently, so a refusal that carries a code can be told apart from other HTTP
 * failures.
 */
package net.cybetec.devtools.busybro.attachments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import net.cybetec.devtools.busybro.sse.AskHttpException
import net.cybetec.devtools.busybro.sse.asObjectOrNull
import net.cybetec.devtools.busybro.sse.stringOrNull
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.BackendSettings
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads one attachment to the `busybro-attachments` function and returns its server id. */
class BusyBroAttachmentClient(
    private val baseUrl: String = BackendSettings.baseUrl,
    private val http: OkHttpClient = BackendHttp.client,
) {
    /** The server refused the file; [code] maps to copy via [AttachmentPolicy.humanMessage]. */
    class RefusedException(val code: String) : Exception(code)

    suspend fun uploadAttachment(
        bytes: ByteArray,
        mimeType: String,
        filename: String?,
        threadId: String?,
        bearerToken: String,
    ): String = withContext(Dispatchers.IO) {
        /**
         * toHttpUrl throws IllegalArgumentException when baseUrl gives no valid URL. A null
         * filename or threadId leaves that parameter out, and addQueryParameter encodes the
         * values.
         */
        val url = "$baseUrl/functions/v1/busybro-attachments".toHttpUrl().newBuilder().apply {
            filename?.let { addQueryParameter("filename", it) }
            threadId?.let { addQueryParameter("thread_id", it) }
        }.build()
        val request = Request.Builder()
            .url(url)
            .header("apikey", BackendSettings.anonKey)
            .header("Authorization", "Bearer $bearerToken")
            .post(bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
            .build()
        http.newCall(request).execute().use { resp ->
            val obj = runCatching { Json.parseToJsonElement(resp.body?.string().orEmpty()).asObjectOrNull() }.getOrNull()
            if (!resp.isSuccessful) {
                // A refusal carries its code; any other failure is a plain HTTP error.
                throw obj?.stringOrNull("code")?.let { RefusedException(it) } ?: AskHttpException(resp.code)
            }
            // A 2xx reply without a string id is reported as an HTTP error carrying that success
            // code.
            obj?.stringOrNull("id") ?: throw AskHttpException(resp.code)
        }
    }
}
