/*
 * Wraps the BusyBro backend behind one OkHttp client and one base URL. Ask posts a question and
 * turns the server-sent-event reply into a Flow of parsed events. Sessions lists, loads, renames
 * and deletes threads through plain JSON calls. Every request built in this class goes through
 * authed, which adds the anon apikey and the caller's bearer token. Failures reach callers as
 * AskHttpException for a non-2xx status and AskTransportException for I/O errors, and blocking
 * OkHttp work runs on Dispatchers.IO.
 */
package net.cybetec.devtools.busybro

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.cybetec.devtools.busybro.actions.AskActionResultClient
import net.cybetec.devtools.busybro.attachments.BusyBroAttachmentClient
import net.cybetec.devtools.busybro.sessions.LoadedThread
import net.cybetec.devtools.busybro.sessions.SessionSummary
import net.cybetec.devtools.busybro.sse.AskHttpException
import net.cybetec.devtools.busybro.sse.AskRequest
import net.cybetec.devtools.busybro.sse.AskTransportException
import net.cybetec.devtools.busybro.sse.BusyBroSseEvent
import net.cybetec.devtools.busybro.sse.BusyBroSseParser
import net.cybetec.devtools.busybro.sse.SseLineSplitter
import net.cybetec.devtools.busybro.sse.asObjectOrNull
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.BackendSettings
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The BusyBro backend: the streaming `busybro-ask` function, the `busybro-sessions` thread store,
 * action results and attachment uploads, all under [BackendSettings.baseUrl].
 */
class BusyBroClient(
    private val baseUrl: String = BackendSettings.baseUrl,
    private val http: OkHttpClient = BackendHttp.client,
) {
    /**
     * These instances share baseUrl and http with the outer client.
     */
    val ask = Ask()
    val sessions = Sessions()
    val actionResult = AskActionResultClient(baseUrl, http)
    val attachments = BusyBroAttachmentClient(baseUrl, http)

    inner class Ask {
        /**
         * Posts [request] and emits the parsed SSE events as they arrive. A non-2xx answer throws
         * [AskHttpException]; a broken connection throws [AskTransportException].
         */
        fun stream(request: AskRequest, bearerToken: String): Flow<BusyBroSseEvent> = flow {
            // The call is created before execute so the cancel hook below can reach it even while
            // execute or a read is blocked.
            val call = http.newCall(
                authed("functions/v1/busybro-ask", bearerToken)
                    .header("Accept", "text/event-stream")
                    .post(request.toJson().toString().toRequestBody(BackendHttp.JSON))
                    .build(),
            )
            // Stop cancels the collection; closing the call unblocks a read waiting on the socket.
            currentCoroutineContext().job.invokeOnCompletion { call.cancel() }
            // execute blocks until the response headers arrive, and an I/O failure here is
            // rethrown as a transport error.
            val response = try { call.execute() } catch (e: IOException) { throw AskTransportException(e) }
            response.use { resp ->
                if (!resp.isSuccessful) throw AskHttpException(resp.code)
                // Bytes are read in 8 KiB chunks. The splitter turns them into lines and may hold
                // a partial line between reads, and the parser returns an event only when one is
                // complete.
                val input = resp.body!!.byteStream()
                val splitter = SseLineSplitter()
                val parser = BusyBroSseParser()
                val buf = ByteArray(8192)
                while (true) {
                    val n = try { input.read(buf) } catch (e: IOException) { throw AskTransportException(e) }
                    // read returns -1 at end of stream, which ends the loop.
                    if (n < 0) break
                    for (line in splitter.push(buf, n)) parser.consume(line)?.let { emit(it) }
                }
                // At end of stream the splitter may still hold a last unterminated line, and the
                // parser may hold an unfinished event. Both are flushed, in that order, so the
                // final event is still emitted.
                splitter.finish()?.let { line -> parser.consume(line)?.let { emit(it) } }
                parser.finish()?.let { emit(it) }
            }
        }.flowOn(Dispatchers.IO)
    }

    inner class Sessions {
        suspend fun list(bearerToken: String): List<SessionSummary> {
            // A missing or non-array sessions field gives an empty list, and array entries that
            // are not JSON objects are skipped.
            val obj = call(authed("functions/v1/busybro-sessions", bearerToken).get())
            return (obj?.get("sessions") as? JsonArray).orEmpty()
                .mapNotNull { it.asObjectOrNull()?.let(SessionSummary::fromJson) }
        }

        /**
         * If call returns null for an empty or non-object body, the thread is reported as HTTP
         * 404.
         */
        suspend fun load(threadId: String, bearerToken: String): LoadedThread =
            call(authed("functions/v1/busybro-sessions/$threadId", bearerToken).get())
                ?.let(LoadedThread::fromJson) ?: throw AskHttpException(404)

        suspend fun rename(threadId: String, title: String, bearerToken: String) {
            // The PATCH body holds only the new title, and any reply body is ignored.
            val body = buildJsonObject { put("title", title) }.toString().toRequestBody(BackendHttp.JSON)
            call(authed("functions/v1/busybro-sessions/$threadId", bearerToken).patch(body))
        }

        suspend fun delete(threadId: String, bearerToken: String) {
            call(authed("functions/v1/busybro-sessions/$threadId", bearerToken).delete())
        }
    }

    /**
     * The URL is baseUrl and path joined by a slash. The anon apikey and the user's bearer token
     * are both sent as headers.
     */
    private fun authed(path: String, bearerToken: String): Request.Builder = Request.Builder()
        .url("$baseUrl/$path")
        .header("apikey", BackendSettings.anonKey)
        .header("Authorization", "Bearer $bearerToken")

    /** Runs a JSON call; throws [AskHttpException] on non-2xx, returns the body object (null when empty). */
    private suspend fun call(builder: Request.Builder): JsonObject? = withContext(Dispatchers.IO) {
        // Same mapping as stream: an I/O error becomes AskTransportException, and a non-2xx status
        // becomes AskHttpException with that code.
        val resp: Response = try {
            http.newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw AskTransportException(e)
        }
        resp.use {
            if (!it.isSuccessful) throw AskHttpException(it.code)
            val text = it.body?.string().orEmpty()
            // A blank body gives null and a non-object body also gives null, but text that is not
            // JSON throws from parseToJsonElement.
            if (text.isBlank()) null else Json.parseToJsonElement(text).asObjectOrNull()
        }
    }
}
