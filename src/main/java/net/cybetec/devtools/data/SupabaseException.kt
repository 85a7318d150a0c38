package net.cybetec.devtools.data

/** A failed backend call. */
open class SupabaseException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The backend answered with a non-2xx [code]; [body] is the PostgREST error JSON (`{code,message,details,hint}`). */
class SupabaseHttpException(val code: Int, val body: String) : SupabaseException("HTTP $code: $body")
