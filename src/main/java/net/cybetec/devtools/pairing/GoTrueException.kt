package net.cybetec.devtools.pairing

/** A non-2xx GoTrue answer; [message] is the server's readable reason. */
class GoTrueException(val statusCode: Int, message: String) : Exception(message)
