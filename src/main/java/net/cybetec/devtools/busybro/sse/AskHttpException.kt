package net.cybetec.devtools.busybro.sse

/** A non-2xx answer from a BusyBro endpoint. */
class AskHttpException(val status: Int) : Exception("HTTP $status") {
    val isUnauthorized: Boolean get() = status == 401
}
