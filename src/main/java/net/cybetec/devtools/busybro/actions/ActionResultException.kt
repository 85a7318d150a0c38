package net.cybetec.devtools.busybro.actions

/** A failed action-result post: an HTTP [status] (0 for a transport or parse failure). */
class ActionResultException(val status: Int, message: String, cause: Throwable? = null) : Exception(message, cause) {
    val isUnauthorized: Boolean get() = status == 401
}
