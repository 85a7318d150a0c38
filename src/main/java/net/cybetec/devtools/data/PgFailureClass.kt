package net.cybetec.devtools.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Classifies a failed batch write into its [Fate]:
 *  - sqlstate 23505 (unique violation): the rows are already stored → [Fate.DropDuplicate];
 *  - HTTP 408, 429 and 5xx, and any non-HTTP failure (network, timeout) → [Fate.Retry] with
 *    exponential backoff ([BASE_DELAY_MS] doubled per attempt, capped at [MAX_DELAY_MS]);
 *  - any other HTTP status (a permanent 4xx) → [Fate.DeadLetter].
 */
object PgFailureClass {
    const val UNIQUE_VIOLATION = "23505"
    const val BASE_DELAY_MS = 1_000L
    const val MAX_DELAY_MS = 60_000L

    /** [attempt] is the 1-based number of the retry this failure would start. */
    fun decide(error: Throwable, attempt: Int): Fate {
        if (error !is SupabaseHttpException) return retry(attempt)
        if (sqlstate(error.body) == UNIQUE_VIOLATION) return Fate.DropDuplicate
        val code = error.code
        return if (code == 408 || code == 429 || code >= 500) {
            retry(attempt)
        } else {
            Fate.DeadLetter("http_$code" + (sqlstate(error.body)?.let { "_$it" } ?: ""))
        }
    }

    /** The sqlstate in a PostgREST error body (its `code`), or null when the body carries none. */
    fun sqlstate(body: String): String? {
        val root = runCatching { cybetecJson.parseToJsonElement(body) }.getOrNull() ?: return null
        val obj = (if (root is JsonArray) root.firstOrNull() else root) as? JsonObject ?: return null
        return (obj["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    private fun retry(attempt: Int): Fate {
        val n = attempt.coerceAtLeast(1)
        val delay = if (n > 16) MAX_DELAY_MS else minOf(MAX_DELAY_MS, BASE_DELAY_MS shl (n - 1))
        return Fate.Retry(delay, n)
    }
}
